/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.core.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/** The store asks the replication core for the state of a keyspace or collection held by another replica. */
public class RemoteStateRequest extends ProtoRequest {

    public static final short REQUEST_ID = 621;

    private final NimbusID nimbusID;

    public RemoteStateRequest(NimbusID nimbusID) {
        super(REQUEST_ID);
        this.nimbusID = nimbusID;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }
}
