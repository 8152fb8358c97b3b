/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.common;

public final class NimbusConstants {

    public static final short NIMBUS_PROTO_ID = 300;

    private NimbusConstants() {
    }
}
