package pt.unl.di.novasys.babel.rc.commons.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;

/**
 * Base of the commons replies: a reply about the object named by objectID.
 */
public abstract class RCCommonReply extends ProtoReply {

    private String objectID;

    protected RCCommonReply(String objectID, short id) {
        super(id);
        this.objectID = objectID;
    }

    public String getObjectID() {
        return objectID;
    }
}
