/*
 * Request that asks for an object's state, carrying only the object's identifier and the fixed
 * request id 520.
 */
package pt.unl.di.novasys.babel.rc.commons.requests.state.requests;

import pt.unl.di.novasys.babel.rc.commons.requests.RCCommonRequest;

public class GetStateRequest extends RCCommonRequest {

    public static final short REQUEST_ID = 520;
    public GetStateRequest(String objectID, short protoID) {
    	super(objectID, REQUEST_ID);
    }

}
