/*
 * Wraps one CRDT operation for a given object in a notification tagged with a fixed id.
 */
package pt.unl.di.novasys.babel.rc.commons.notifications.state;

import pt.unl.di.novasys.babel.rc.commons.notifications.RCCommonNotification;
import pt.unl.fct.di.novasys.babel.crdts.operation.utils.Operation;

public class DeliverOperationNotification extends RCCommonNotification {

    public final static short NOTIFICATION_ID = 722;

    private Operation operation;

    public DeliverOperationNotification(String objectID, Operation operation, short protoID) {
        // The shared base class keeps the object id, and every instance carries the same
        // notification id.
        super(objectID, NOTIFICATION_ID);
        this.operation = operation;
    }

    public Operation getOperation() {
        return operation;
    }
}
