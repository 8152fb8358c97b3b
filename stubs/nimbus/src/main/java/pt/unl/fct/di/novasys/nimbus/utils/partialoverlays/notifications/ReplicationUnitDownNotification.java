/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/** This node stops replicating a keyspace (if replicatingKeyspace) or a collection. */
public class ReplicationUnitDownNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 656;

    private final String keySpaceID;
    private final String collectionID;
    private final boolean replicatingKeyspace;

    public ReplicationUnitDownNotification(String keySpaceID, String collectionID,
            boolean replicatingKeyspace) {
        super(NOTIFICATION_ID);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.replicatingKeyspace = replicatingKeyspace;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public boolean isReplicatingKeyspace() {
        return replicatingKeyspace;
    }
}
