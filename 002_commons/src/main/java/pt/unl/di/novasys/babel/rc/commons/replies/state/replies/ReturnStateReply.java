/*
 * Reply that carries a replicated object's identifier with a CRDT instance, tagged with reply id
 * 621 through the RCCommonReply constructor.
 */
package pt.unl.di.novasys.babel.rc.commons.replies.state.replies;

import pt.unl.di.novasys.babel.rc.commons.replies.RCCommonReply;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;

public class ReturnStateReply extends RCCommonReply {
    public static final short REPLY_ID = 621;
 
    private GenericCRDT crdt;

    public ReturnStateReply(String objectID, GenericCRDT crdt, short protoID){
        super(objectID, REPLY_ID);
        this.crdt = crdt;
    }
    

	/**
	 * Returns the CRDT reference stored at construction itself, not a copy.
	 */
	public GenericCRDT getCRDT() {
		return this.crdt;
	}
}
