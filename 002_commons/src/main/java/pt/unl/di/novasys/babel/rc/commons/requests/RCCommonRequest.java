package pt.unl.di.novasys.babel.rc.commons.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Base of the commons requests: a request about the object named by objectID.
 */
public abstract class RCCommonRequest extends ProtoRequest {

    private String objectID;

    protected RCCommonRequest(String objectID, short id) {
        super(id);
        this.objectID = objectID;
    }

    public String getObjectID() {
        return objectID;
    }
}
