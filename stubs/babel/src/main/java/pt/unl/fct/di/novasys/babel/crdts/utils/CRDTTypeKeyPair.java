/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.utils;

import java.io.IOException;
import java.util.Objects;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.network.ISerializer;

/** Key of a map entry: a name plus the CRDT type stored under it; value equality. */
public class CRDTTypeKeyPair {

    private final String key;
    private final CRDTsTypes type;

    public CRDTTypeKeyPair(String key, CRDTsTypes type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public CRDTsTypes getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CRDTTypeKeyPair)) return false;
        CRDTTypeKeyPair p = (CRDTTypeKeyPair) o;
        return Objects.equals(key, p.key) && type == p.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, type);
    }

    @Override
    public String toString() {
        return key + ":" + type;
    }

    public static final ISerializer<CRDTTypeKeyPair> serializer = new ISerializer<CRDTTypeKeyPair>() {
        @Override
        public void serialize(CRDTTypeKeyPair p, ByteBuf out) throws IOException {
            Utils.encodeUTF8(p.key, out);
            CRDTsTypes.serializer.serialize(p.type, out);
        }

        @Override
        public CRDTTypeKeyPair deserialize(ByteBuf in) throws IOException {
            return new CRDTTypeKeyPair(Utils.decodeUTF8(in), CRDTsTypes.serializer.deserialize(in));
        }
    };
}
