/*
 * Reply that pairs a CRDT with an object ID, built like the delivery reply but tagged with its own
 * fixed REPLY_ID, 621.
 */
package pt.unl.di.novasys.babel.rc.commons.replies.crdt.replies;

import pt.unl.di.novasys.babel.rc.commons.replies.RCCommonReply;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;

public class ReturnCRDTReply extends RCCommonReply {

    public final static short REPLY_ID = 621;
    private GenericCRDT crdt;

    public ReturnCRDTReply(String objectID, GenericCRDT crdt, short protoID) {
        super(objectID, REPLY_ID);
        this.crdt = crdt;
    }

    /**
     * Returns the same reference that was given to the constructor.
     */
    public GenericCRDT getCrdt() {
        return crdt;
    }

}
