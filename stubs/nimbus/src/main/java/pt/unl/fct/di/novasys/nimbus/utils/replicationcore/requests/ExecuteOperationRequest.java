/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/** The replication core asks the store to run an operation that came from another replica; answered by reply 625. */
public class ExecuteOperationRequest extends ProtoRequest {

    public static final short REQUEST_ID = 451;

    private final NimbusID nimbusID;
    private final CommonOperation operation;

    public ExecuteOperationRequest(NimbusID nimbusID, CommonOperation operation) {
        super(REQUEST_ID);
        this.nimbusID = nimbusID;
        this.operation = operation;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public CommonOperation getOperation() {
        return operation;
    }
}
