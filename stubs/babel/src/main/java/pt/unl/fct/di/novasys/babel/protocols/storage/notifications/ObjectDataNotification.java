/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/** Raised when an object's data changes. */
public class ObjectDataNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 603;

    private final CommonOperationType type;
    private final String collectionID;
    private final String objectID;
    private final Object result;

    public ObjectDataNotification(CommonOperationType type, String collectionID, String objectID, Object result) {
        super(NOTIFICATION_ID);
        this.type = type;
        this.collectionID = collectionID;
        this.objectID = objectID;
        this.result = result;
    }

    public CommonOperationType getType() {
        return type;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public String getObjectID() {
        return objectID;
    }

    public Object getResult() {
        return result;
    }
}
