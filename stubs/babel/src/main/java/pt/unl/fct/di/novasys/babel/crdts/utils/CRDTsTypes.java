/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.utils;

import java.io.IOException;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.network.ISerializer;

/** The CRDT types this stand-in implements, each with its flavour. */
public enum CRDTsTypes {
    DMVREGISTER(FLAVOR.DELTA),
    DMATRIX(FLAVOR.DELTA),
    DOORMAP(FLAVOR.DELTA);

    public enum FLAVOR { DELTA }

    private final FLAVOR flavor;

    CRDTsTypes(FLAVOR flavor) {
        this.flavor = flavor;
    }

    public FLAVOR getFlavor() {
        return flavor;
    }

    public boolean isOfFlavor(FLAVOR f) {
        return flavor == f;
    }

    /** Written as the ordinal, in one byte. */
    public static final ISerializer<CRDTsTypes> serializer = new ISerializer<CRDTsTypes>() {
        @Override
        public void serialize(CRDTsTypes type, ByteBuf out) {
            out.writeByte(type.ordinal());
        }

        @Override
        public CRDTsTypes deserialize(ByteBuf in) throws IOException {
            int i = in.readByte();
            if (i < 0 || i >= values().length) throw new IOException("Unknown CRDT type " + i);
            return values()[i];
        }
    };
}
