/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

/** The store answers a {@code GetCollectionRequest}; the collection is null when the store does not know it. */
public class GetCollectionReply extends ProtoReply {

    public static final short REPLY_ID = 627;

    private final String objectID;
    private final NimbusDelta collection;

    public GetCollectionReply(String objectID, NimbusDelta collection) {
        super(REPLY_ID);
        this.objectID = objectID;
        this.collection = collection;
    }

    public String getObjectID() {
        return objectID;
    }

    public NimbusDelta getCollection() {
        return collection;
    }
}
