/*
 * Top-level registry mapping key space IDs to ReplicationCoreKeySpace objects for the local
 * replica held in myself. Calls fan down: the manager resolves the key space, the key space
 * resolves the collection, and the collection owns the DeltaState. Replica edits, delta lookups
 * and peer picks create a missing key space on demand, whereas createCollection and
 * removeCollection do nothing when the key space is absent. garbageCollectDeltas sweeps every key
 * space in turn.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.structures;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.utils.DeltaState;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.KeyspaceNotFoundException;

public class ReplicationCoreManager {

    private static final Logger logger = LogManager.getLogger(ReplicationCoreManager.class);

    /**
     * Local replica ID, passed as the excluded argument to NimbusUtils.randomExcept by both
     * getReplicaFrom methods.
     */
    private ReplicaID myself;

    private Map<String, ReplicationCoreKeySpace> keySpaces;

    public ReplicationCoreManager(ReplicaID myself) {
        this.myself = myself;
        this.keySpaces = new HashMap<>();
    }

    public boolean containsKeySpace(String keySpaceID) {
        return keySpaces.containsKey(keySpaceID);
    }

    private void innerCreateKeySpace(String keySpaceID) {
        if (containsKeySpace(keySpaceID))
            return;
        keySpaces.put(keySpaceID, new ReplicationCoreKeySpace(keySpaceID));
    }

    /**
     * Ignored if the key space exists, including one made on demand by an earlier replica edit, in
     * which case the replicas given here are dropped; otherwise the set is stored by reference.
     */
    public void createKeyspace(String keySpaceID, Set<ReplicaID> replicas) {
        if (containsKeySpace(keySpaceID))
            return;
        keySpaces.put(keySpaceID, new ReplicationCoreKeySpace(keySpaceID, replicas));
    }

    public void removeKeySpace(String keySpaceID) {
        if (!containsKeySpace(keySpaceID))
            return;
        keySpaces.remove(keySpaceID);
    }


    /**
     * Needs the key space to exist already; without it the call returns with no effect, unlike the
     * replica methods below, which create it.
     */
    public void createCollection(String keySpaceID, String collectionID, Set<ReplicaID> replicas) {
        if (!containsKeySpace(keySpaceID))
            return;
        keySpaces.get(keySpaceID).createCollection(collectionID, replicas);
    }


    public void removeCollection(String keySpaceID, String collectionID) {
        if (!containsKeySpace(keySpaceID))
            return;
        keySpaces.get(keySpaceID).removeCollection(collectionID);
    }

    /**
     * Edits the key-space-level replica set only; each collection's replica set is separate and is
     * changed through the overloads that take a collection ID.
     */
    public void addReplicas(String keySpaceID, Set<ReplicaID> replicas) {
        if (!containsKeySpace(keySpaceID))
            innerCreateKeySpace(keySpaceID);
        for (ReplicaID replica : replicas) {
            keySpaces.get(keySpaceID).addReplica(replica);
        }
    }

    public void removeReplicas(String keySpaceID, Set<ReplicaID> replicas) {
        if (!containsKeySpace(keySpaceID))
            innerCreateKeySpace(keySpaceID);
        for (ReplicaID replica : replicas) {
            keySpaces.get(keySpaceID).removeReplica(replica);
        }
    }

    public void replaceReplicas(String keySpaceID, Set<ReplicaID> replicas) {
        if (!containsKeySpace(keySpaceID))
            innerCreateKeySpace(keySpaceID);
        keySpaces.get(keySpaceID).replaceReplicas(replicas);
    }


    /**
     * Each replica goes to the collection inside the key space, and the key space creates that
     * collection if needed, so one call can bring both the key space and the collection into
     * being.
     */
    public void addReplicas(String keySpaceID, String collectionID, Set<ReplicaID> replicas) throws KeyspaceNotFoundException {
        if (!containsKeySpace(keySpaceID))
            innerCreateKeySpace(keySpaceID);
        for (ReplicaID replica : replicas) {
            keySpaces.get(keySpaceID).addReplica(collectionID, replica);
        }
    }

    public void removeReplicas(String keySpaceID, String collectionID, Set<ReplicaID> replicas) throws KeyspaceNotFoundException {
        if (!containsKeySpace(keySpaceID))
            innerCreateKeySpace(keySpaceID);
        for (ReplicaID replica : replicas) {
            keySpaces.get(keySpaceID).removeReplica(collectionID, replica);
        }
    }

    public void replaceReplicas(String keySpaceID, String collectionID, Set<ReplicaID> replicas) {
        if (!containsKeySpace(keySpaceID))
            innerCreateKeySpace(keySpaceID);
        keySpaces.get(keySpaceID).replaceReplicas(collectionID, replicas);
    }

    /**
     * Never yields null for an unknown pair: the key space, the collection and its DeltaState are
     * each made on first use.
     */
    public DeltaState getDeltaState(String keySpaceID, String collectionID) {
        if(!containsKeySpace(keySpaceID)) {
            innerCreateKeySpace(keySpaceID);
        }
        return keySpaces.get(keySpaceID).getDeltaState(collectionID);
    }


    public void garbageCollectDeltas(int minGCAcks) {
        for (ReplicationCoreKeySpace keyspace : keySpaces.values()) {
            keyspace.garbageCollectDeltas(minGCAcks);
        }
    }

    public Map<String, ReplicationCoreKeySpace> getKeySpaces() {
        return keySpaces;
    }

    public ReplicaID getReplicaFrom(String keySpaceID, String collectionID) {
        if(!containsKeySpace(keySpaceID)) {
            innerCreateKeySpace(keySpaceID);
        }
        return keySpaces.get(keySpaceID).getReplicaFrom(collectionID, myself);
    }

    /**
     * Picks from the key-space-level replicas, not from any collection's set.
     */
    public ReplicaID getReplicaFrom(String keySpaceID) {
        if(!containsKeySpace(keySpaceID)) {
            innerCreateKeySpace(keySpaceID);
        }
        return NimbusUtils.randomExcept(keySpaces.get(keySpaceID).getReplicas(), myself);
    }
}
