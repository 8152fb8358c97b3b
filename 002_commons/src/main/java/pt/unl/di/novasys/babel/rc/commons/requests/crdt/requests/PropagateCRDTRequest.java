/*
 * Request that pairs an object ID with a CRDT, tagged with the fixed REQUEST_ID 521 through the
 * parent class.
 */
package pt.unl.di.novasys.babel.rc.commons.requests.crdt.requests;

import pt.unl.di.novasys.babel.rc.commons.requests.RCCommonRequest;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;

public class PropagateCRDTRequest extends RCCommonRequest {

    public final static short REQUEST_ID = 521;
    /**
     * Kept as the caller's reference, so later changes to that CRDT show through getCrdt.
     */
    private GenericCRDT crdt;

    public PropagateCRDTRequest(String objectID, GenericCRDT crdt, short protoID) {
        super(objectID, REQUEST_ID);
        this.crdt = crdt;
    }

    public GenericCRDT getCrdt() {
        return crdt;
    }

}
