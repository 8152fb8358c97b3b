/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.utils.ordering;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * A set of dots, kept as a compact vector (all counters 1..n of a replica) plus a cloud of the
 * dots above it. Invariant: every cloud dot is above its replica's vector entry + 1.
 */
public class CausalContext {

    private final Map<ReplicaID, Long> vv = new TreeMap<>();
    private final TreeSet<Dot> cloud = new TreeSet<>();

    public CausalContext() {
    }

    public boolean contains(ReplicaID id, long counter) {
        return counter <= vv.getOrDefault(id, 0L) || cloud.contains(new Dot(id, counter));
    }

    public boolean contains(Dot d) {
        return contains(d.getReplica(), d.getCounter());
    }

    /** Adds a dot; returns whether it was new. */
    public boolean add(Dot d) {
        if (contains(d)) return false;
        cloud.add(d);
        compact();
        return true;
    }

    /** A fresh dot for the replica (its highest known counter + 1), which is recorded here. */
    public Dot nextDot(ReplicaID id) {
        Dot d = new Dot(id, max(id) + 1);
        add(d);
        return d;
    }

    /** Adds all dots of {@code other}; returns whether this context grew. */
    public boolean join(CausalContext other) {
        if (other == this) return false;
        long before = size();
        for (Map.Entry<ReplicaID, Long> e : other.vv.entrySet())
            vv.merge(e.getKey(), e.getValue(), Math::max);
        cloud.addAll(other.cloud);
        compact();
        return size() != before;
    }

    /** For each replica, its highest counter here, the cloud included. */
    public VersionVector getVV() {
        VersionVector v = new VersionVector();
        for (ReplicaID id : vv.keySet()) v.put(id, max(id));
        for (Dot d : cloud) v.put(d.getReplica(), max(d.getReplica()));
        return v;
    }

    public CausalContext copy() {
        CausalContext c = new CausalContext();
        c.join(this);
        return c;
    }

    private long max(ReplicaID id) {
        Dot top = cloud.floor(new Dot(id, Long.MAX_VALUE));
        long m = vv.getOrDefault(id, 0L);
        return top != null && top.getReplica().equals(id) ? Math.max(m, top.getCounter()) : m;
    }

    /** Number of dots; the vector and the cloud are disjoint. */
    private long size() {
        long n = cloud.size();
        for (long c : vv.values()) n += c;
        return n;
    }

    /** Moves cloud dots that extend the vector into it, and drops those it already covers. */
    private void compact() {
        Iterator<Dot> it = cloud.iterator();
        while (it.hasNext()) {
            Dot d = it.next();
            long v = vv.getOrDefault(d.getReplica(), 0L);
            if (d.getCounter() == v + 1) vv.put(d.getReplica(), d.getCounter());
            if (d.getCounter() <= v + 1) it.remove();
        }
    }

    @Override
    public String toString() {
        return "{vv=" + vv + ", cloud=" + cloud + "}";
    }

    public static final ISerializer<CausalContext> serializer = new ISerializer<CausalContext>() {
        @Override
        public void serialize(CausalContext cc, ByteBuf out) throws IOException {
            out.writeInt(cc.vv.size());
            for (Map.Entry<ReplicaID, Long> e : cc.vv.entrySet()) {
                ReplicaID.serializer.serialize(e.getKey(), out);
                out.writeLong(e.getValue());
            }
            out.writeInt(cc.cloud.size());
            for (Dot d : cc.cloud) Dot.serializer.serialize(d, out);
        }

        @Override
        public CausalContext deserialize(ByteBuf in) throws IOException {
            CausalContext cc = new CausalContext();
            for (int i = in.readInt(); i > 0; i--)
                cc.vv.merge(ReplicaID.serializer.deserialize(in), in.readLong(), Math::max);
            for (int i = in.readInt(); i > 0; i--) cc.cloud.add(Dot.serializer.deserialize(in));
            cc.compact();
            return cc;
        }
    };
}
