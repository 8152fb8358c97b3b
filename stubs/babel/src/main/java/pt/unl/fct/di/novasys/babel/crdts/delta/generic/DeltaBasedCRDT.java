/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.delta.generic;

import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;

/** A CRDT whose states can be shipped and merged as deltas. */
public abstract class DeltaBasedCRDT extends GenericCRDT {
}
