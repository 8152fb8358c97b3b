/*
 * Request that pairs an object identifier with a single Operation and is sent under request id 522
 * through RCCommonRequest.
 */
package pt.unl.di.novasys.babel.rc.commons.requests.operation.requests;

import pt.unl.di.novasys.babel.rc.commons.requests.RCCommonRequest;
import pt.unl.fct.di.novasys.babel.crdts.operation.utils.Operation;

public class PropagateOperationRequest extends RCCommonRequest {

    private static final short REQUEST_ID = 522;

    private Operation operation;

    public PropagateOperationRequest(String objectID, Operation operation, short protoID){
        super(objectID, REQUEST_ID);
        this.operation = operation;
    }

    /**
     * Returns the Operation reference given to the constructor, without copying it.
     */
    public Operation getOperation(){
        return this.operation;
    }

}
