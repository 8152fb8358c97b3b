/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.common;

import java.io.IOException;
import java.util.Objects;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Names a keyspace ("ks"), a collection ("ks/coll") or an object ("ks/coll/object"). The object name is
 * everything after the second '/', so it may itself hold '/'. {@link #toString()} gives back the parsed string.
 * Value equality.
 */
public class NimbusID {

    private static final char SEPARATOR = '/';

    private final String keySpaceID;
    private final String collectionID;
    private final String objectID;

    public NimbusID(String id) {
        int first = id.indexOf(SEPARATOR);
        if (first < 0) {
            keySpaceID = id;
            collectionID = null;
            objectID = null;
            return;
        }
        keySpaceID = id.substring(0, first);
        int second = id.indexOf(SEPARATOR, first + 1);
        if (second < 0) {
            collectionID = id.substring(first + 1);
            objectID = null;
        } else {
            collectionID = id.substring(first + 1, second);
            objectID = id.substring(second + 1);
        }
    }

    public NimbusID(String keySpaceID, String collectionID) {
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.objectID = null;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    /** @return the collection name, or null for a keyspace ID */
    public String getCollectionID() {
        return collectionID;
    }

    /** @return the object name, or null for a keyspace or collection ID */
    public String getObjectID() {
        return objectID;
    }

    /** @return "ks/coll", or null for a keyspace ID */
    public String getFullCollectionID() {
        return collectionID == null ? null : keySpaceID + SEPARATOR + collectionID;
    }

    /** @return the same as {@link #getFullCollectionID()}: "ks/coll", or null for a keyspace ID */
    public String getNimbusCollection() {
        return getFullCollectionID();
    }

    public boolean isKeySpaceID() {
        return collectionID == null;
    }

    public boolean isCollectionID() {
        return collectionID != null && objectID == null;
    }

    public boolean isFullID() {
        return objectID != null;
    }

    /**
     * The key of this object inside its collection's map: the object name typed {@link CRDTsTypes#DOORMAP}.
     * In this stand-in every top-level object of a collection is a map, and an object named "A/b" lives inside
     * map A under key b, so a change to "A/b" travels as a delta of map A (object name "A").
     */
    public CRDTTypeKeyPair getCRDTID() {
        return new CRDTTypeKeyPair(objectID, CRDTsTypes.DOORMAP);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NimbusID)) return false;
        NimbusID n = (NimbusID) o;
        return Objects.equals(keySpaceID, n.keySpaceID) && Objects.equals(collectionID, n.collectionID)
                && Objects.equals(objectID, n.objectID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keySpaceID, collectionID, objectID);
    }

    @Override
    public String toString() {
        if (collectionID == null) return keySpaceID;
        if (objectID == null) return keySpaceID + SEPARATOR + collectionID;
        return keySpaceID + SEPARATOR + collectionID + SEPARATOR + objectID;
    }

    public static final ISerializer<NimbusID> serializer = new ISerializer<NimbusID>() {
        @Override
        public void serialize(NimbusID id, ByteBuf out) {
            Utils.encodeUTF8(id.toString(), out);
        }

        @Override
        public NimbusID deserialize(ByteBuf in) throws IOException {
            String s = Utils.decodeUTF8(in);
            if (s == null) throw new IOException("Missing NimbusID");
            return new NimbusID(s);
        }
    };
}
