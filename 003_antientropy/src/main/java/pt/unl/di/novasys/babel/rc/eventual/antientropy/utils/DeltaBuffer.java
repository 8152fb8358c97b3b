package pt.unl.di.novasys.babel.rc.eventual.antientropy.utils;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/**
 * One buffered delta with the ID and origin host it was stored with; DeltaState keys these by
 * sequence number. Pairs a buffered delta with the host it came from; a delta stored without an
 * ID has a null ID.
 */
public class DeltaBuffer {

    private DeltaCRDT delta;
    private NimbusID nimbusID;
    private Host origin;

    public DeltaBuffer(NimbusID nimbusID, DeltaCRDT delta, Host origin) {
        this.delta = delta;
        this.origin = origin;
        this.nimbusID = nimbusID;
    }

    public DeltaBuffer(DeltaCRDT delta, Host origin) {
        this.delta = delta;
        this.origin = origin;
    }

    public DeltaCRDT getDelta() {
        return this.delta;
    }

    public Host getOrigin() {
        return this.origin;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }
}
