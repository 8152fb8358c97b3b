/*
 * Request that carries only an object ID and the fixed REQUEST_ID 520, set through the parent
 * class; it holds no other data.
 */
package pt.unl.di.novasys.babel.rc.commons.requests.crdt.requests;

import pt.unl.di.novasys.babel.rc.commons.requests.RCCommonRequest;

public class GetCRDTRequest extends RCCommonRequest {

    public final static short REQUEST_ID = 520;

    public GetCRDTRequest(String objectID, short protoID) {
        super(objectID, REQUEST_ID);
    }
}
