/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;

public class CreateCollectionReply extends ProtoReply {

    public static final short REPLY_ID = 602;

    private final String keySpaceID;
    private final String collectionID;
    private final CommonOperationStatus status;
    private final String message;

    public CreateCollectionReply(String keySpaceID, String collectionID, CommonOperationStatus status,
            String message) {
        super(REPLY_ID);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.status = status;
        this.message = message;
    }

    public String getKeySpaceID() {
        return keySpaceID;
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
