/*
 * Groups the collections of one key space, each with its own replica set, beside a separate
 * key-space-level replica set. Collection-scoped calls first create an empty collection when the
 * ID is unknown, so replica edits, delta lookups and peer picks never fail for lack of it. Garbage
 * collection walks every collection's DeltaState and trims buffered deltas below the lowest
 * acknowledged sequence number.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.structures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.utils.DeltaState;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionNotFoundException;

public class ReplicationCoreKeySpace {

    private Map<String, ReplicationCoreCollection> collections;
    private Set<ReplicaID> replicas;
    private String keySpaceID;

    /**
     * Package-private, so only code in this package, such as the manager's on-demand creation, can
     * build a key space that starts with an empty replica set.
     */
    ReplicationCoreKeySpace(String keySpaceID) {
        this.keySpaceID = keySpaceID;
        this.replicas = new HashSet<>();
        this.collections = new HashMap<>();
    }

    public ReplicationCoreKeySpace(String keySpaceID, Set<ReplicaID> replicas) {
        this.keySpaceID = keySpaceID;
        this.replicas = replicas;
        this.collections = new HashMap<>();
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public Set<ReplicaID> getReplicas() {
        return replicas;
    }

    public boolean containsCollection(String collectionID) {
        return collections.containsKey(collectionID);
    }

    public void addReplica(ReplicaID node) {
        replicas.add(node);
    }

    public boolean removeReplica(ReplicaID node) {
        return replicas.remove(node);
    }

    public void replaceReplicas(Set<ReplicaID> replicas) {
        this.replicas.clear();
        this.replicas.addAll(replicas);
    }

    public boolean isReplica(ReplicaID node) {
        return replicas.contains(node);
    }

    /**
     * Creates the collection when missing, so a replica can be added before createCollection is
     * called; a later createCollection for that ID is then ignored and its replica set dropped.
     */
    public void addReplica(String collectionID, ReplicaID node) throws CollectionNotFoundException {
        if (!containsCollection(collectionID))
            innerCreateCollection(collectionID);
        collections.get(collectionID).addReplica(node);
    }

    public boolean removeReplica(String collectionID, ReplicaID node) throws CollectionNotFoundException {
        if (!containsCollection(collectionID))
            innerCreateCollection(collectionID);
        return collections.get(collectionID).removeReplica(node);
    }

    public void replaceReplicas(String collectionID, Set<ReplicaID> replicas) {
        if (!containsCollection(collectionID))
            innerCreateCollection(collectionID);
        collections.get(collectionID).replaceReplicas(replicas);
    }

    /**
     * Takes no replica set, which is why collections created on demand start with no members.
     */
    private void innerCreateCollection(String collectionID) {
        if (containsCollection(collectionID))
            return;
        collections.put(collectionID, new ReplicationCoreCollection(collectionID));
    }


    public void createCollection(String collectionID, Set<ReplicaID> replicas) {
        if (containsCollection(collectionID))
            return;
        collections.put(collectionID, new ReplicationCoreCollection(collectionID, replicas));
    }

    public void removeCollection(String collectionID) {
        if (!containsCollection(collectionID))
            return;
        collections.remove(collectionID);
    }

    public DeltaState getDeltaState(String collectionID) {
        if(!containsCollection(collectionID)) {
            innerCreateCollection(collectionID);
        }
        return collections.get(collectionID).getDeltaState();
    }

    /**
     * minFanout caps the required host count at the collection's replica count, so a collection
     * with fewer replicas than minGCAcks can still be trimmed. Example: acks {A:5, B:5, C:7},
     * three replicas, minGCAcks 2 give minFanout 2 and lowestAck 5, and two hosts sit at 5, so
     * sequence numbers 0 to 4 are removed and 5 onward stay.
     */
    public void garbageCollectDeltas(int minGCAcks) {
        for (ReplicationCoreCollection collection : collections.values()) {
            int minFanout = Math.min(collection.getReplicas().size(), minGCAcks);
            // This call also creates a DeltaState for any collection that had none; a fresh one
            // has no acks, so minAck returns -1 and the collection is skipped.
            DeltaState state = collection.getDeltaState();
            int lowestAck = state.minAck();
            if (lowestAck == -1)
                continue;
            // drop buffered deltas below the lowest ack once enough hosts reached it
            int hostsWithMinAck = state.hostsWithAck(lowestAck);
            if (hostsWithMinAck >= minFanout) {
                state.getBuffer().keySet().removeIf(seqNumber -> seqNumber < lowestAck);
            }
        }
    }

    public Map<String, ReplicationCoreCollection> getCollections() {
        return collections;
    }

    /**
     * Passes the collection's replica set and the caller's ID to NimbusUtils.randomExcept; an
     * unknown collection ID is first created with no replicas.
     */
    public ReplicaID getReplicaFrom(String collectionID, ReplicaID myself) {
        if(!containsCollection(collectionID)) {
            innerCreateCollection(collectionID);
        }
        ReplicationCoreCollection collection = collections.get(collectionID);
        return NimbusUtils.randomExcept(collection.getReplicas(), myself);
    }

}
