/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import java.io.IOException;

import io.netty.buffer.ByteBuf;

/** An immutable value held by a CRDT, with value equality. */
public abstract class SerializableType {

    /** Writes a one-byte type tag, then the value. */
    public abstract void serialize(ByteBuf out) throws IOException;

    /** Reads a value written by {@link #serialize}. */
    public static SerializableType deserialize(ByteBuf in) throws IOException {
        byte tag = in.readByte();
        if (tag == StringType.TAG) return StringType.read(in);
        throw new IOException("Unknown value type " + tag);
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
