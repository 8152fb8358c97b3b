/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;

public class ModifyCollectionReply extends ProtoReply {

    public static final short REPLY_ID = 610;

    private final String keySpace;
    private final String collectionID;
    private final CommonOperationStatus status;
    private final String message;

    public ModifyCollectionReply(String keySpace, String collectionID, CommonOperationStatus status,
            String message) {
        super(REPLY_ID);
        this.keySpace = keySpace;
        this.collectionID = collectionID;
        this.status = status;
        this.message = message;
    }

    public String getKeySpace() {
        return keySpace;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public CommonOperationStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
