/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/** The replication core asks the store for the state of a keyspace or collection; answered by reply 626. */
public class GetReplicationUnitRequest extends ProtoRequest {

    public static final short REQUEST_ID = 452;

    private final NimbusID nimbusID;

    public GetReplicationUnitRequest(NimbusID nimbusID) {
        super(REQUEST_ID);
        this.nimbusID = nimbusID;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }
}
