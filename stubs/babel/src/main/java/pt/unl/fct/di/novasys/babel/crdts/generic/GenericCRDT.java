/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.generic;

import java.io.IOException;
import java.io.UncheckedIOException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMatrix;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;

/** Root of all CRDTs. The wire form is the body written by serialize; the type goes separately. */
public abstract class GenericCRDT {

    public abstract CRDTsTypes getType();

    /** Writes the whole object, without its type. */
    public abstract void serialize(ByteBuf out) throws IOException;

    /** Fills this freshly created, empty object from what serialize wrote. */
    protected abstract void deserializeBody(ByteBuf in) throws IOException;

    /** Rebuilds an object of the given type from what its serialize wrote. */
    public static GenericCRDT deserializeDataType(CRDTsTypes type, ByteBuf in) throws IOException {
        GenericCRDT crdt;
        switch (type) {
            case DMVREGISTER: crdt = new DeltaMVRegister(null); break;
            case DMATRIX: crdt = new DeltaMatrix(null); break;
            case DOORMAP: crdt = new DeltaOORMap(null); break;
            default: throw new IOException("Unknown CRDT type " + type);
        }
        crdt.deserializeBody(in);
        return crdt;
    }

    /** A deep copy, through serialize and deserializeDataType. */
    public GenericCRDT copy() {
        ByteBuf buf = Unpooled.buffer();
        try {
            serialize(buf);
            return deserializeDataType(getType(), buf);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            buf.release();
        }
    }
}
