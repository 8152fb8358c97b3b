/*
 * Holds one buffered delta CRDT together with its NimbusID and the host it came from; all three
 * are set in the constructor and only read afterwards, since there are no setters.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.utils;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class DeltaBuffer {
    private DeltaCausalCRDT delta;
    private Host origin;
    private NimbusID nimbusID;

    public DeltaBuffer(NimbusID nimbusID, DeltaCausalCRDT delta, Host origin) {
        this.delta  = delta;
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
