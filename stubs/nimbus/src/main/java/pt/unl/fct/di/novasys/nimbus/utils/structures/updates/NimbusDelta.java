/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.structures.updates;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;

/** A delta (or a full state) of an object or collection. */
public class NimbusDelta {

    private final DeltaCausalCRDT delta;

    public NimbusDelta(DeltaCausalCRDT delta) {
        this.delta = delta;
    }

    public DeltaCausalCRDT getDelta() {
        return delta;
    }
}
