package pt.unl.di.novasys.babel.rc.commons.notifications.state;

import pt.unl.di.novasys.babel.rc.commons.notifications.RCCommonNotification;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;

/**
 * Outcome of merging a delivered state into the object named by objectID: whether the merge
 * changed the object, and the CRDT the merge produced.
 */
public class StateMergeNotification extends RCCommonNotification {

    public final static short NOTIFICATION_ID = 723;

    private boolean merged;
    private GenericCRDT resultingMerge;

    public StateMergeNotification(String objectID, boolean merged, GenericCRDT resultingMerge) {
        super(objectID, NOTIFICATION_ID);
        this.merged = merged;
        this.resultingMerge = resultingMerge;
    }

    public boolean isMerged() {
        return merged;
    }

    public GenericCRDT getResultingMerge() {
        return resultingMerge;
    }
}
