/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.utils;

import java.util.Collections;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;

/** The value of one matrix cell: its concurrent values (empty for a cell never written). */
public class MatrixResult {

    private final Set<SerializableType> values;

    public MatrixResult(Set<SerializableType> values) {
        this.values = Collections.unmodifiableSet(values);
    }

    public Set<SerializableType> getValues() {
        return values;
    }

    /** The value itself when there is exactly one, otherwise the set of values. */
    @Override
    public String toString() {
        return values.size() == 1 ? values.iterator().next().toString() : values.toString();
    }
}
