/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

public class ExecuteObjectReply extends ProtoReply {

    public static final short REPLY_ID = 613;

    private final String reqID;
    private final CommonOperationType operationType;
    private final String collection;
    private final String objectID;
    private final CommonOperationStatus status;
    private final Object result;
    private final Class<? extends Object> resultType;
    private final String message;

    /** reqID is the opID of the ExecuteRequest answered, and may be null; the result type is the result's class. */
    public ExecuteObjectReply(String reqID, CommonOperationType operationType, String collection, String objectID,
            CommonOperationStatus status, Object result, String message) {
        super(REPLY_ID);
        this.reqID = reqID;
        this.operationType = operationType;
        this.collection = collection;
        this.objectID = objectID;
        this.status = status;
        this.result = result;
        this.resultType = result == null ? null : result.getClass();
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

    public Object getResult() {
        return result;
    }

    public Class<? extends Object> getResultType() {
        return resultType;
    }

    public String getMessage() {
        return message;
    }
}
