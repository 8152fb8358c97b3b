/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.CausalContext;

/**
 * A map from keys to causal CRDTs (maps included). Each child keeps its own context, and the
 * map's context covers the children's: it is the root from which the children's dots are drawn.
 * Join: per key, the join of both children (an absent key counts as an empty child); no removal.
 */
public class DeltaOORMap extends DeltaCausalCRDT {

    private final Map<CRDTTypeKeyPair, DeltaCausalCRDT> store = new HashMap<>();

    public DeltaOORMap(ReplicaID replicaID) {
        super(replicaID);
    }

    @Override
    public CRDTsTypes getType() {
        return CRDTsTypes.DOORMAP;
    }

    /** The child under the key, or null. It is the stored object itself, not a copy. */
    public DeltaCausalCRDT get(Object key) {
        return store.get(key);
    }

    /** Stores the value itself (replacing any previous one) and adds its context to the map's. */
    public void put(CRDTTypeKeyPair key, DeltaCausalCRDT value) {
        store.put(key, value);
        cc.join(value.getCausalContext());
    }

    public Set<CRDTTypeKeyPair> keySet() {
        return Collections.unmodifiableSet(store.keySet());
    }

    /** The map's context, first extended with the children's (they may have been changed in place). */
    @Override
    public CausalContext getCausalContext() {
        for (DeltaCausalCRDT child : store.values()) cc.join(child.getCausalContext());
        return cc;
    }

    @Override
    protected boolean joinStore(DeltaCausalCRDT other, CausalContext mine, CausalContext theirs) {
        boolean changed = false;
        for (Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> e : new ArrayList<>(((DeltaOORMap) other).store.entrySet())) {
            DeltaCausalCRDT child = store.get(e.getKey());
            if (child == null) {
                child = e.getValue().emptyCopy();
                child.setReplicaID(replicaID);
                store.put(e.getKey(), child);
                changed = true;
            }
            changed |= child.mergeDelta(e.getValue());
        }
        return changed;
    }

    @Override
    public DeltaOORMap emptyCopy() {
        return new DeltaOORMap(replicaID);
    }

    /** Per entry: key, child type, child body. */
    @Override
    protected void serializeStore(ByteBuf out) throws IOException {
        out.writeInt(store.size());
        for (Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> e : store.entrySet()) {
            CRDTTypeKeyPair.serializer.serialize(e.getKey(), out);
            CRDTsTypes.serializer.serialize(e.getValue().getType(), out);
            e.getValue().serialize(out);
        }
    }

    @Override
    protected void deserializeStore(ByteBuf in) throws IOException {
        store.clear();
        for (int i = in.readInt(); i > 0; i--) {
            CRDTTypeKeyPair key = CRDTTypeKeyPair.serializer.deserialize(in);
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            store.put(key, (DeltaCausalCRDT) GenericCRDT.deserializeDataType(type, in));
        }
    }

    @Override
    public String toString() {
        String entries = store.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).sorted()
                .collect(Collectors.joining(", ", "{", "}"));
        return "DeltaOORMap{id=" + replicaID + ", entries=" + entries + ", cc=" + getCausalContext() + "}";
    }
}
