/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.operations.common;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

public abstract class CommonOperation {

    private final CommonOperationType operationType;
    private final String objectID;

    protected CommonOperation(CommonOperationType operationType, String objectID) {
        this.operationType = operationType;
        this.objectID = objectID;
    }

    public CommonOperationType getOperationType() {
        return operationType;
    }

    public String getObjectID() {
        return objectID;
    }
}
