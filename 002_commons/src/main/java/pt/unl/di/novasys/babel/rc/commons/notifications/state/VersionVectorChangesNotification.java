package pt.unl.di.novasys.babel.rc.commons.notifications.state;

import pt.unl.di.novasys.babel.rc.commons.notifications.RCCommonNotification;

/**
 * Answer to a DeliverVersionVectorNotification (same mid): whether the object named by objectID
 * has changes that the version vector delivered does not cover.
 */
public class VersionVectorChangesNotification extends RCCommonNotification {

    public final static short NOTIFICATION_ID = 725;

    private boolean hasChanges;
    private String mid;

    public VersionVectorChangesNotification(String objectID, boolean hasChanges, String mid) {
        super(objectID, NOTIFICATION_ID);
        this.hasChanges = hasChanges;
        this.mid = mid;
    }

    public boolean hasChanges() {
        return hasChanges;
    }

    public String getMid() {
        return mid;
    }
}
