/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.utils;

import java.io.IOException;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/** Identifies a replica by its peer; value equality and order on the peer's address and port. */
public class ReplicaID implements Comparable<ReplicaID> {

    private final Peer host;

    public ReplicaID(Peer host) {
        this.host = host;
    }

    public Peer getHost() {
        return host;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ReplicaID && host.equals(((ReplicaID) o).host));
    }

    @Override
    public int hashCode() {
        return host.hashCode();
    }

    @Override
    public int compareTo(ReplicaID o) {
        return host.compareTo(o.host);
    }

    @Override
    public String toString() {
        return host.toString();
    }

    public static final ISerializer<ReplicaID> serializer = new ISerializer<ReplicaID>() {
        @Override
        public void serialize(ReplicaID id, ByteBuf out) throws IOException {
            Host.serializer.serialize(id.host, out);
        }

        @Override
        public ReplicaID deserialize(ByteBuf in) throws IOException {
            Host h = Host.serializer.deserialize(in);
            return new ReplicaID(new Peer(h.getAddress(), h.getPort()));
        }
    };
}
