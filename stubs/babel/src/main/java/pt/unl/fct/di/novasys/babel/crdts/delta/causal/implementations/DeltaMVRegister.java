/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.CausalContext;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Dot;

/** Multi-value register: an assignment overwrites the values it has seen; concurrent ones all stay. */
public class DeltaMVRegister extends DeltaCausalCRDT {

    private final TreeMap<Dot, SerializableType> store = new TreeMap<>();

    public DeltaMVRegister(ReplicaID replicaID) {
        super(replicaID);
    }

    @Override
    public CRDTsTypes getType() {
        return CRDTsTypes.DMVREGISTER;
    }

    /** The current concurrent values (empty if never assigned). */
    public Set<SerializableType> get() {
        return new LinkedHashSet<>(store.values());
    }

    /**
     * Assigns the value with a new dot drawn from {@code root} (the context dots come from, e.g.
     * the enclosing map's, or this register's own), applies it here and returns the delta.
     */
    public DeltaMVRegister assign(SerializableType value, CausalContext root) {
        Dot dot = root.nextDot(replicaID);
        DeltaMVRegister delta = new DeltaMVRegister(replicaID);
        for (Dot d : store.keySet()) delta.cc.add(d);
        delta.cc.add(dot);
        delta.store.put(dot, value);
        // Same result as mergeDelta(delta), which would drop the dot if root is this register's context.
        store.clear();
        store.put(dot, value);
        cc.join(delta.cc);
        return delta;
    }

    /**
     * The multi-value join of two dot maps, into {@code mine}: keeps the dots in both, and the
     * dots of one side that the other side's context has not seen. Returns whether mine changed.
     */
    static <V> boolean joinDots(Map<Dot, V> mine, Map<Dot, V> theirs, CausalContext myCC, CausalContext theirCC) {
        if (mine == theirs) return false;
        boolean changed = false;
        for (Dot d : new ArrayList<>(mine.keySet()))
            if (!theirs.containsKey(d) && theirCC.contains(d)) {
                mine.remove(d);
                changed = true;
            }
        for (Map.Entry<Dot, V> e : theirs.entrySet())
            if (!mine.containsKey(e.getKey()) && !myCC.contains(e.getKey())) {
                mine.put(e.getKey(), e.getValue());
                changed = true;
            }
        return changed;
    }

    @Override
    protected boolean joinStore(DeltaCausalCRDT other, CausalContext mine, CausalContext theirs) {
        return joinDots(store, ((DeltaMVRegister) other).store, mine, theirs);
    }

    @Override
    public DeltaMVRegister emptyCopy() {
        return new DeltaMVRegister(replicaID);
    }

    @Override
    protected void serializeStore(ByteBuf out) throws IOException {
        writeDots(store, out);
    }

    @Override
    protected void deserializeStore(ByteBuf in) throws IOException {
        store.clear();
        store.putAll(readDots(in));
    }

    static void writeDots(Map<Dot, SerializableType> dots, ByteBuf out) throws IOException {
        out.writeInt(dots.size());
        for (Map.Entry<Dot, SerializableType> e : dots.entrySet()) {
            Dot.serializer.serialize(e.getKey(), out);
            e.getValue().serialize(out);
        }
    }

    static TreeMap<Dot, SerializableType> readDots(ByteBuf in) throws IOException {
        TreeMap<Dot, SerializableType> dots = new TreeMap<>();
        for (int i = in.readInt(); i > 0; i--)
            dots.put(Dot.serializer.deserialize(in), SerializableType.deserialize(in));
        return dots;
    }

    @Override
    public String toString() {
        return "DeltaMVRegister{id=" + replicaID + ", values=" + store + ", cc=" + cc + "}";
    }
}
