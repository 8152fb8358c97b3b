/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic;

import java.io.IOException;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.CausalContext;

/**
 * A delta CRDT made of a dot store and a causal context (the dots it has seen). A dot seen but
 * absent from the store was overwritten. Wire form: replica id (flag + id), context, store.
 */
public abstract class DeltaCausalCRDT extends DeltaCRDT {

    protected CausalContext cc = new CausalContext();

    protected DeltaCausalCRDT(ReplicaID replicaID) {
        super(replicaID);
    }

    public CausalContext getCausalContext() {
        return cc;
    }

    /** An empty object of the same type, with the same replica id. */
    public abstract DeltaCausalCRDT emptyCopy();

    /**
     * Joins the store of {@code other} (of this class) into this one, given the context of each
     * side; the contexts are not changed. Returns whether this store changed.
     */
    protected abstract boolean joinStore(DeltaCausalCRDT other, CausalContext mine, CausalContext theirs);

    protected abstract void serializeStore(ByteBuf out) throws IOException;

    protected abstract void deserializeStore(ByteBuf in) throws IOException;

    @Override
    public boolean mergeDelta(DeltaBasedCRDT delta) {
        if (delta.getClass() != getClass())
            throw new IllegalArgumentException("Cannot merge " + delta.getClass().getSimpleName() + " into " + getClass().getSimpleName());
        DeltaCausalCRDT d = (DeltaCausalCRDT) delta;
        CausalContext theirs = d.getCausalContext();
        boolean changed = joinStore(d, getCausalContext(), theirs);
        return getCausalContext().join(theirs) | changed;
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        out.writeBoolean(replicaID != null);
        if (replicaID != null) ReplicaID.serializer.serialize(replicaID, out);
        CausalContext.serializer.serialize(getCausalContext(), out);
        serializeStore(out);
    }

    @Override
    protected void deserializeBody(ByteBuf in) throws IOException {
        replicaID = in.readBoolean() ? ReplicaID.serializer.deserialize(in) : null;
        cc = CausalContext.serializer.deserialize(in);
        deserializeStore(in);
    }
}
