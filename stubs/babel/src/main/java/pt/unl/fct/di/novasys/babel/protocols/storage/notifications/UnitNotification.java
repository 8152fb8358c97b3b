/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/** Raised when a replication unit (a collection) appears at this node. */
public class UnitNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 608;

    private final CommonOperationType type;
    private final String keySpaceID;
    private final String collectionID;

    public UnitNotification(CommonOperationType type, String keySpaceID, String collectionID) {
        super(NOTIFICATION_ID);
        this.type = type;
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
    }

    public CommonOperationType getType() {
        return type;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }
}
