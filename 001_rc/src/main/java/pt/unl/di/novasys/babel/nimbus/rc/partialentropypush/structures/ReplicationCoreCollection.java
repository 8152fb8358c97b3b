/*
 * Holds one collection's replica membership and its delta state. The replica set is edited in
 * place, and the DeltaState is built only on first request, so a collection that never replicates
 * carries none.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.structures;

import java.util.HashSet;
import java.util.Set;

import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.utils.DeltaState;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;

public class ReplicationCoreCollection {

    private String collectionID;
    private DeltaState deltas;
    /**
     * Nodes that replicate this collection; the two-argument constructor keeps the caller's set
     * object itself rather than a copy.
     */
    private Set<ReplicaID> replicas;

    public ReplicationCoreCollection(String collectionID) {
        this.collectionID = collectionID;
        this.replicas = new HashSet<>();
        this.deltas = null;
    }

    public ReplicationCoreCollection(String collectionID, Set<ReplicaID> replicas) {
        this.collectionID = collectionID;
        this.replicas = replicas;
        this.deltas = null;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public Set<ReplicaID> getReplicas() {
        return replicas;
    }

    public void addReplica(ReplicaID node) {
        replicas.add(node);
    }

    public boolean removeReplica(ReplicaID node) {
        return replicas.remove(node);
    }

    /**
     * Clears and refills the existing set instead of swapping the reference, so anyone already
     * holding the set from getReplicas sees the new members.
     */
    public void replaceReplicas(Set<ReplicaID> replicas) {
        this.replicas.clear();
        this.replicas.addAll(replicas);
    }

    public boolean isReplica(ReplicaID node) {
        return replicas.contains(node);
    }

    public DeltaState getDeltaState() {
        if(deltas == null)
            deltas = new DeltaState(collectionID);
        return deltas;
    }
}
