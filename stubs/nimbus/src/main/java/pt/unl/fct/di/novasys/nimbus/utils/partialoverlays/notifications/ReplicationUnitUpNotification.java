/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications;

import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/** Adds replicas to a keyspace (if replicatingKeyspace) or to a collection. */
public class ReplicationUnitUpNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 650;

    private final String keySpaceID;
    private final String collectionID;
    private final Set<ReplicaID> replicas;
    private final boolean replicatingKeyspace;

    public ReplicationUnitUpNotification(String keySpaceID, String collectionID,
            Set<ReplicaID> replicas, boolean replicatingKeyspace) {
        super(NOTIFICATION_ID);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.replicas = replicas;
        this.replicatingKeyspace = replicatingKeyspace;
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

    public boolean isReplicatingKeyspace() {
        return replicatingKeyspace;
    }
}
