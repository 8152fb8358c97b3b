/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

public class ExecuteStatusReply extends ProtoReply {

    public static final short REPLY_ID = 608;

    private final String reqID;
    private final CommonOperationType operationType;
    private final String collection;
    private final String objectID;
    private final CommonOperationStatus status;
    private final String message;

    /** reqID is the opID of the ExecuteRequest answered, and may be null. */
    public ExecuteStatusReply(String reqID, CommonOperationType operationType, String collection, String objectID,
            CommonOperationStatus status, String message) {
        super(REPLY_ID);
        this.reqID = reqID;
        this.operationType = operationType;
        this.collection = collection;
        this.objectID = objectID;
        this.status = status;
        this.message = message;
    }

    public String getReqID() {
        return reqID;
    }

    public CommonOperationType getOperationType() {
        return operationType;
    }

    public String getCollection() {
        return collection;
    }

    public String getObjectID() {
        return objectID;
    }

    public CommonOperationStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
