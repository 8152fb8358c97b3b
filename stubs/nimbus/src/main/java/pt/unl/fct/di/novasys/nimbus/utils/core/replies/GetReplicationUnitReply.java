/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.core.replies;

import java.util.Map;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/** The store answers a {@code GetReplicationUnitRequest} with the state of each collection, keyed by collection name. */
public class GetReplicationUnitReply extends ProtoReply {

    public static final short REPLY_ID = 626;

    private final NimbusID nimbusID;
    private final Map<String, DeltaOORMap> collections;

    public GetReplicationUnitReply(NimbusID nimbusID, Map<String, DeltaOORMap> collections) {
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
