/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusCRDT;

/** The store hands a local change of an object ("ks/coll/object") to the replication core. */
public class PropagateCRDTRequest extends ProtoRequest {

    public static final short REQUEST_ID = 449;

    private final String objectID;
    private final NimbusCRDT nimbusCRDT;

    public PropagateCRDTRequest(String objectID, NimbusCRDT nimbusCRDT) {
        super(REQUEST_ID);
        this.objectID = objectID;
        this.nimbusCRDT = nimbusCRDT;
    }

    public String getObjectID() {
        return objectID;
    }

    public NimbusCRDT getNimbusCRDT() {
        return nimbusCRDT;
    }
}
