/*
 * Reply that pairs an object ID with a CRDT; the constructor always tags it with REPLY_ID through
 * the parent class.
 */
package pt.unl.di.novasys.babel.rc.commons.replies.crdt.replies;

import pt.unl.di.novasys.babel.rc.commons.replies.RCCommonReply;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;

public class DeliverCRDTReply extends RCCommonReply {

    public static final short REPLY_ID = 620;
    /**
     * Holds the caller's CRDT reference itself, not a copy.
     */
    private GenericCRDT crdt;

    public DeliverCRDTReply(String objectID, GenericCRDT crdt, short protoID) {
        super(objectID, REPLY_ID);
        this.crdt = crdt;

    }

    public GenericCRDT getCrdts() {
        return crdt;
    }
}
