/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.structures.updates;

import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;

/** A local change to an object, as the store hands it to the replication core. */
public class NimbusCRDT {

    private final GenericCRDT crdt;

    public NimbusCRDT(GenericCRDT crdt) {
        this.crdt = crdt;
    }

    public GenericCRDT getCRDT() {
        return crdt;
    }
}
