/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/** The configuration's type belongs to the store, so it is carried here as a plain Object. */
public class ModifyCollectionRequest extends ProtoRequest {

    public static final short REQUEST_ID = 503;

    private final String keySpaceID;
    private final String collectionID;
    private final String opID;
    private final Object config;

    public ModifyCollectionRequest(String keySpaceID, String collectionID, String opID, Object config) {
        super(REQUEST_ID);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.opID = opID;
        this.config = config;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public String getOpID() {
        return opID;
    }

    public Object getConfig() {
        return config;
    }
}
