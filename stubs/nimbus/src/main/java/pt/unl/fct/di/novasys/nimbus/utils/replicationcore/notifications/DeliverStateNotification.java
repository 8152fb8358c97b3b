/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.notifications;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/** The replication core hands the store a state received from another replica to merge; answered by notification 723. */
public class DeliverStateNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 726;

    private final String objectID;
    private final DeltaCausalCRDT delta;

    public DeliverStateNotification(String objectID, DeltaCausalCRDT delta) {
        super(NOTIFICATION_ID);
        this.objectID = objectID;
        this.delta = delta;
    }

    public String getObjectID() {
        return objectID;
    }

    public DeltaCausalCRDT getDelta() {
        return delta;
    }
}
