package pt.unl.di.novasys.babel.rc.eventual.antientropy.utils;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Pairs a buffered delta with the host it came from.
 */
public class DeltaBuffer {

    private DeltaCRDT delta;
    private Host origin;

    public DeltaBuffer(DeltaCRDT delta, Host origin) {
        this.delta = delta;
        this.origin = origin;
    }

    public DeltaCRDT getDelta() {
        return delta;
    }

    public Host getOrigin() {
        return origin;
    }
}
