/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class CreateKeySpaceRequest extends ProtoRequest {

    public static final short REQUEST_ID = 501;

    private final String keySpaceID;

    public CreateKeySpaceRequest(String keySpaceID) {
        super(REQUEST_ID);
        this.keySpaceID = keySpaceID;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }
}
