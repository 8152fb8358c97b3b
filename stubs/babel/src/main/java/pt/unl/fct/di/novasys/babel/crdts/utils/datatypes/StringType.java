/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import java.util.Objects;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.crdts.utils.Utils;

public class StringType extends SerializableType {

    static final byte TAG = 0;

    private final String value;

    public StringType(String value) {
        this.value = value;
    }

    @Override
    public void serialize(ByteBuf out) {
        out.writeByte(TAG);
        Utils.encodeUTF8(value, out);
    }

    static StringType read(ByteBuf in) {
        return new StringType(Utils.decodeUTF8(in));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof StringType && Objects.equals(value, ((StringType) o).value));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
