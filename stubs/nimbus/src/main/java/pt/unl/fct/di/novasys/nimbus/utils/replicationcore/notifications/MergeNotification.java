/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

/** The store tells the replication core the outcome of merging a delivered state. */
public class MergeNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 723;

    private final String objectID;
    private final boolean merged;
    private final NimbusDelta resultingMerge;

    public MergeNotification(String objectID, boolean merged, NimbusDelta resultingMerge) {
        super(NOTIFICATION_ID);
        this.objectID = objectID;
        this.merged = merged;
        this.resultingMerge = resultingMerge;
    }

    public String getObjectID() {
        return objectID;
    }

    public boolean isMerged() {
        return merged;
    }

    public NimbusDelta getResultingMerge() {
        return resultingMerge;
    }
}
