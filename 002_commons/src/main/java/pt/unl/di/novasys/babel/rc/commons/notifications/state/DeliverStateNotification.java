package pt.unl.di.novasys.babel.rc.commons.notifications.state;

import pt.unl.di.novasys.babel.rc.commons.notifications.RCCommonNotification;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;

/**
 * Notification carrying a delta received from a peer, to be merged into the object named by
 * objectID. The storage answers with a StateMergeNotification.
 */
public class DeliverStateNotification extends RCCommonNotification {

    public final static short NOTIFICATION_ID = 720;

    private GenericCRDT delta;

    public DeliverStateNotification(String objectID, GenericCRDT delta) {
        super(objectID, NOTIFICATION_ID);
        this.delta = delta;
    }

    public GenericCRDT getDelta() {
        return delta;
    }
}
