/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration;

import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationUpWritePolicies;

/** The replication policies a node asks for when it takes up a collection. */
public class ModifyNimbusCollectionConfig {

    private final String keySpaceID;
    private final String collectionID;
    private final NimbusReplicationReadPolicies readPolicy;
    private final NimbusReplicationUpWritePolicies upWritePolicy;
    private final NimbusReplicationDeletePolicies deletePolicy;

    public ModifyNimbusCollectionConfig(String keySpaceID, String collectionID,
            NimbusReplicationReadPolicies readPolicy, NimbusReplicationUpWritePolicies upWritePolicy,
            NimbusReplicationDeletePolicies deletePolicy) {
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.readPolicy = readPolicy;
        this.upWritePolicy = upWritePolicy;
        this.deletePolicy = deletePolicy;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public NimbusReplicationReadPolicies getReadPolicy() {
        return readPolicy;
    }

    public NimbusReplicationUpWritePolicies getUpWritePolicy() {
        return upWritePolicy;
    }

    public NimbusReplicationDeletePolicies getDeletePolicy() {
        return deletePolicy;
    }
}
