package pt.unl.di.novasys.babel.rc.eventual.antientropy.utils;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.NimbusID;

/**
 * One buffered delta with the ID and origin host it was stored with; DeltaState keys these by
 * sequence number.
 */
public class DeltaBuffer {

    private DeltaCausalCRDT delta;
    private NimbusID nimbusID;
    private Host origin;

    public DeltaBuffer(NimbusID nimbusID, DeltaCausalCRDT delta, Host origin) {
        this.delta = delta;
        this.origin = origin;
        this.nimbusID = nimbusID;
    }

    public DeltaCausalCRDT getDelta() {
        return this.delta;
    }

    public Host getOrigin() {
        return this.origin;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }
}
