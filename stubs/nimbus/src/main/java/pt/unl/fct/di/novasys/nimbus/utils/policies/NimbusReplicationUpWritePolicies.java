/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.policies;

public enum NimbusReplicationUpWritePolicies {
    REPLICATE_WRITE,
    REMOTE_WRITE
}
