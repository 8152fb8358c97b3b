/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.requests;

import java.util.Properties;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/** The properties may hold non-string values (read them with get, not getProperty). */
public class CreateCollectionRequest extends ProtoRequest {

    public static final short REQUEST_ID = 502;

    private final String keySpaceID;
    private final String collectionID;
    private final Properties properties;

    public CreateCollectionRequest(String keySpaceID, String collectionID, Properties properties) {
        super(REQUEST_ID);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.properties = properties;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public Properties getProperties() {
        return properties;
    }
}
