/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.operation.utils;

/** An operation on a CRDT; the project only passes it around. */
public abstract class Operation {
}
