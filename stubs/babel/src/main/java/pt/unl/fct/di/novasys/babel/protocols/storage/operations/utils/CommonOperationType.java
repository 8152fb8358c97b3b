/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils;

public enum CommonOperationType {
    READ,
    UPDATE,
    CREATE_OBJECT
}
