/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.core.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/** The store asks the replication core to run an operation on a replica of a collection this node does not hold. */
public class RemoteOperationRequest extends ProtoRequest {

    public static final short REQUEST_ID = 620;

    private final NimbusID nimbusID;
    private final CommonOperation operation;

    public RemoteOperationRequest(NimbusID nimbusID, CommonOperation operation) {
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
