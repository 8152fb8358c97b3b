/*
 * Request that pairs an object identifier with a whole CRDT state and is sent under request id 521
 * through RCCommonRequest.
 */
package pt.unl.di.novasys.babel.rc.commons.requests.state.requests;

import pt.unl.di.novasys.babel.rc.commons.requests.RCCommonRequest;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;

public class PropagateStateRequest extends RCCommonRequest {

    public static final short REQUEST_ID = 521;

    private GenericCRDT crdt;

    public PropagateStateRequest(String objectID, GenericCRDT crdt, short protoID){
        super(objectID, REQUEST_ID);
        this.crdt = crdt;
    }

    /**
     * Returns the CRDT reference kept from the constructor itself, not a copy.
     */
    public GenericCRDT getCrdt(){
        return this.crdt;
    }

}
