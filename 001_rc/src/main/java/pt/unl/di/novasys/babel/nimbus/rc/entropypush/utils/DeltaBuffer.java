/*
 * Holds one delta CRDT together with the NimbusID it belongs to and the host it came from.
 * DeltaState stores these under a sequence number, and the shown code never changes them after
 * construction.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropypush.utils;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class DeltaBuffer {

    private DeltaCausalCRDT delta;
    private Host origin;
    private NimbusID nimbusID;

    /**
     * The arguments come in the order NimbusID, delta, origin, which differs from the order of the
     * field declarations.
     */
    public DeltaBuffer(NimbusID nimbusID, DeltaCausalCRDT delta, Host origin) {
        this.delta = delta;
        this.origin = origin;
        this.nimbusID = nimbusID;
    }

    public DeltaCausalCRDT getDelta() {
        return delta;
    }

    public Host getOrigin() {
        return origin;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }
}
