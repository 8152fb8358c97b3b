/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.utils.ordering;

import java.io.IOException;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.network.ISerializer;

/** The n-th event of a replica (n >= 1); ordered by replica, then counter. */
public class Dot implements Comparable<Dot> {

    private final ReplicaID replica;
    private final long counter;

    public Dot(ReplicaID replica, long counter) {
        this.replica = replica;
        this.counter = counter;
    }

    public ReplicaID getReplica() {
        return replica;
    }

    public long getCounter() {
        return counter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Dot)) return false;
        Dot d = (Dot) o;
        return counter == d.counter && replica.equals(d.replica);
    }

    @Override
    public int hashCode() {
        return replica.hashCode() * 31 + Long.hashCode(counter);
    }

    @Override
    public int compareTo(Dot o) {
        int c = replica.compareTo(o.replica);
        return c != 0 ? c : Long.compare(counter, o.counter);
    }

    @Override
    public String toString() {
        return replica + "#" + counter;
    }

    public static final ISerializer<Dot> serializer = new ISerializer<Dot>() {
        @Override
        public void serialize(Dot d, ByteBuf out) throws IOException {
            ReplicaID.serializer.serialize(d.replica, out);
            out.writeLong(d.counter);
        }

        @Override
        public Dot deserialize(ByteBuf in) throws IOException {
            return new Dot(ReplicaID.serializer.deserialize(in), in.readLong());
        }
    };
}
