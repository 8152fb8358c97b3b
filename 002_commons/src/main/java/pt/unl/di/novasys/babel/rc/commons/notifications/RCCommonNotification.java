package pt.unl.di.novasys.babel.rc.commons.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/**
 * Base of the commons notifications: a notification about the object named by objectID.
 */
public abstract class RCCommonNotification extends ProtoNotification {

    private String objectID;

    protected RCCommonNotification(String objectID, short id) {
        super(id);
        this.objectID = objectID;
    }

    public String getObjectID() {
        return objectID;
    }
}
