/*
 * Reply that carries a single CRDT operation, rather than a whole CRDT, for an object ID; every
 * instance is tagged with REPLY_ID 622 through the parent class.
 */
package pt.unl.di.novasys.babel.rc.commons.replies.operation.replies;

import pt.unl.di.novasys.babel.rc.commons.replies.RCCommonReply;
import pt.unl.fct.di.novasys.babel.crdts.operation.utils.Operation;

public class DeliverOperationReply extends RCCommonReply {

    public static final short REPLY_ID = 622;
    /**
     * The caller's operation object itself, not a copy.
     */
    private Operation operation;

    public DeliverOperationReply(String objectID, Operation operation, short protoID) {
        super(objectID, REPLY_ID);
        this.operation = operation;

    }

    public Operation getOperation() {
        return operation;
    }
}
