/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.datatypes;

public enum ReplicatedStructuresOperations {
    MAP_GET,
    REGISTER_GET,
    REGISTER_SET;

    public enum ReplicatedDataTypes {
        MAP,
        REGISTER,
        MATRIX
    }
}
