/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/** The replication core asks the store for the full state of a collection ("ks/coll"); answered by reply 627. */
public class GetCollectionRequest extends ProtoRequest {

    public static final short REQUEST_ID = 453;

    private final NimbusID nimbusID;

    public GetCollectionRequest(NimbusID nimbusID) {
        super(REQUEST_ID);
        this.nimbusID = nimbusID;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }
}
