package pt.unl.di.novasys.babel.rc.commons.notifications.state;

import pt.unl.di.novasys.babel.rc.commons.notifications.RCCommonNotification;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;

/**
 * Notification carrying a peer's version vector for a collection, so the storage can tell whether
 * it holds changes the peer lacks. The storage answers with a VersionVectorChangesNotification
 * carrying the same mid.
 */
public class DeliverVersionVectorNotification extends RCCommonNotification {

    public final static short NOTIFICATION_ID = 724;

    private VersionVector vv;
    private String mid;

    public DeliverVersionVectorNotification(String collectionID, VersionVector vv, String mid) {
        super(collectionID, NOTIFICATION_ID);
        this.vv = vv;
        this.mid = mid;
    }

    public String getCollectionID() {
        return getObjectID();
    }

    public VersionVector getVersionVector() {
        return vv;
    }

    public String getMid() {
        return mid;
    }
}
