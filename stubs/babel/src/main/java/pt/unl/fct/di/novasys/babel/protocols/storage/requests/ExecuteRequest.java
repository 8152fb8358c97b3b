/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;

public class ExecuteRequest extends ProtoRequest {

    public static final short REQUEST_ID = 504;

    private final String keySpaceID;
    private final String collectionID;
    private final String opID;
    private final CommonOperation operation;

    public ExecuteRequest(String keySpaceID, String collectionID, String opID, CommonOperation operation) {
        super(REQUEST_ID);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.opID = opID;
        this.operation = operation;
    }

    /** Without an opID (null). */
    public ExecuteRequest(String keySpaceID, String collectionID, CommonOperation operation) {
        this(keySpaceID, collectionID, null, operation);
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public String getOpID() {
        return opID;
    }

    public CommonOperation getOperation() {
        return operation;
    }
}
