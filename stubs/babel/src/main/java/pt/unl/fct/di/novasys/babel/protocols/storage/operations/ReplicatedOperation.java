/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.operations;

import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/** An operation on a replicated structure; the value is null for operations that carry none. */
public class ReplicatedOperation extends CommonOperation {

    private final ReplicatedStructuresOperations structureOperation;
    private final SerializableType value;

    public ReplicatedOperation(CommonOperationType operationType, String objectID,
            ReplicatedStructuresOperations structureOperation) {
        this(operationType, objectID, structureOperation, null);
    }

    public ReplicatedOperation(CommonOperationType operationType, String objectID,
            ReplicatedStructuresOperations structureOperation, SerializableType value) {
        super(operationType, objectID);
        this.structureOperation = structureOperation;
        this.value = value;
    }

    public ReplicatedStructuresOperations getStructureOperation() {
        return structureOperation;
    }

    public SerializableType getValue() {
        return value;
    }
}
