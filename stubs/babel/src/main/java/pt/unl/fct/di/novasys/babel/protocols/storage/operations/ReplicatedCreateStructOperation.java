/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.operations;

import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations.ReplicatedDataTypes;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/** Creates a replicated structure of the given data type under objectID. */
public class ReplicatedCreateStructOperation extends CommonOperation {

    private final ReplicatedDataTypes dataType;

    public ReplicatedCreateStructOperation(CommonOperationType operationType, ReplicatedDataTypes dataType,
            String objectID) {
        super(operationType, objectID);
        this.dataType = dataType;
    }

    public ReplicatedDataTypes getDataType() {
        return dataType;
    }
}
