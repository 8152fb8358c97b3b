/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.utils.ordering;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.network.ISerializer;

/** For each replica, the highest counter seen (0 when absent). */
public class VersionVector {

    private final Map<ReplicaID, Long> entries = new TreeMap<>();

    public VersionVector() {
    }

    public long get(ReplicaID id) {
        return entries.getOrDefault(id, 0L);
    }

    void put(ReplicaID id, long counter) {
        if (counter > 0) entries.put(id, counter);
    }

    /** Whether some replica has a higher counter here than in {@code other}. */
    public boolean hasEntryAbove(VersionVector other) {
        for (Map.Entry<ReplicaID, Long> e : entries.entrySet())
            if (e.getValue() > other.get(e.getKey())) return true;
        return false;
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    public static final ISerializer<VersionVector> serializer = new ISerializer<VersionVector>() {
        @Override
        public void serialize(VersionVector vv, ByteBuf out) throws IOException {
            out.writeInt(vv.entries.size());
            for (Map.Entry<ReplicaID, Long> e : vv.entries.entrySet()) {
                ReplicaID.serializer.serialize(e.getKey(), out);
                out.writeLong(e.getValue());
            }
        }

        @Override
        public VersionVector deserialize(ByteBuf in) throws IOException {
            VersionVector vv = new VersionVector();
            for (int i = in.readInt(); i > 0; i--)
                vv.put(ReplicaID.serializer.deserialize(in), in.readLong());
            return vv;
        }
    };
}
