/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.delta.generic;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;

/** A delta CRDT owned by a replica; deltas and full states are merged alike. */
public abstract class DeltaCRDT extends DeltaBasedCRDT {

    protected ReplicaID replicaID;

    protected DeltaCRDT(ReplicaID replicaID) {
        this.replicaID = replicaID;
    }

    /** Joins the delta (or state) into this one; returns whether this changed. The argument is not changed. */
    public abstract boolean mergeDelta(DeltaBasedCRDT delta);

    public ReplicaID getReplicaID() {
        return replicaID;
    }

    public void setReplicaID(ReplicaID replicaID) {
        this.replicaID = replicaID;
    }
}
