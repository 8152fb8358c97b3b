/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies;

import java.util.Map;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/** The replication core answers a {@code RemoteStateRequest} with the remote replica's collections. */
public class RemoteStateReply extends ProtoReply {

    public static final short REPLY_ID = 629;

    private final NimbusID nimbusID;
    private final Map<String, DeltaOORMap> collections;

    public RemoteStateReply(NimbusID nimbusID, Map<String, DeltaOORMap> collections) {
        super(REPLY_ID);
        this.nimbusID = nimbusID;
        this.collections = collections;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public Map<String, DeltaOORMap> getCollections() {
        return collections;
    }
}
