/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications;

import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/** Replaces the replicas of a keyspace (if replicatingKeySpace) or of a collection. */
public class ReplicasModificationNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 652;

    private final String keySpaceID;
    private final String collectionID;
    private final Set<ReplicaID> replicas;
    private final boolean replicatingKeySpace;

    public ReplicasModificationNotification(String keySpaceID, String collectionID,
            Set<ReplicaID> replicas, boolean replicatingKeySpace) {
        super(NOTIFICATION_ID);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.replicas = replicas;
        this.replicatingKeySpace = replicatingKeySpace;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public Set<ReplicaID> getReplicas() {
        return replicas;
    }

    public boolean isReplicatingKeySpace() {
        return replicatingKeySpace;
    }
}
