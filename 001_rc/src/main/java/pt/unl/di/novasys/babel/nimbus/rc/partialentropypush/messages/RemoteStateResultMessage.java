/*
 * Carries a set of named DeltaOORMap values for one NimbusID. The wire form is the NimbusID, an
 * int count, and then, for each entry, its UTF-8 name, CRDT type tag and CRDT body. Deserialize
 * reads the count, checks it and rebuilds each map into a HashMap keyed by name.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class RemoteStateResultMessage extends ProtoMessage {

    public static final short MSG_CODE = 6405;

    private NimbusID nimbusID;
    private Map<String, DeltaOORMap> collections;

    public RemoteStateResultMessage(NimbusID nimbusID, Map<String, DeltaOORMap> collections) {
        super(MSG_CODE);

        this.nimbusID = nimbusID;
        this.collections = collections;
    }

    public Map<String, DeltaOORMap> getCollections() {
        return collections;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public static final ISerializer<RemoteStateResultMessage> serializer = new ISerializer<RemoteStateResultMessage>() {

        @Override
        public void serialize(RemoteStateResultMessage msg, ByteBuf out) throws IOException {
            NimbusID.serializer.serialize(msg.nimbusID, out);

            // The count comes before the entries so the reader knows how many name, type and body
            // triples follow; the map's iteration order sets the entry order on the wire.
            out.writeInt(msg.collections.size());
            for (Map.Entry<String, DeltaOORMap> pair : msg.collections.entrySet()) {
                String collectionID = pair.getKey();
                DeltaOORMap collection = pair.getValue();

                Utils.encodeUTF8(collectionID, out);
                CRDTsTypes.serializer.serialize(collection.getType(), out);
                collection.serialize(out);
            }
        }

        @Override
        public RemoteStateResultMessage deserialize(ByteBuf in) throws IOException {
            NimbusID nimbusID = NimbusID.serializer.deserialize(in);

            int size = in.readInt();
            // The count is bounded by the bytes still readable, so a negative or oversized value,
            // such as 1000 with 40 bytes left, throws IOException before a HashMap of that
            // capacity is allocated.
            if (size < 0 || size > in.readableBytes())
                throw new IOException("Invalid number of collections: " + size);
            Map<String, DeltaOORMap> collections = new HashMap<>(size);
            for (int i = 0; i < size; i++) {
                String collectionID = Utils.decodeUTF8(in);
                CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
                // Only delta-flavoured types pass this check, and the cast below also requires the
                // rebuilt object to be a DeltaOORMap.
                if (!type.isOfFlavor(CRDTsTypes.FLAVOR.DELTA))
                    throw new IOException("CRDT received is not delta-based!");
                DeltaOORMap crdt = (DeltaOORMap) GenericCRDT.deserializeDataType(type, in);
                // A repeated name overwrites the earlier entry, so the resulting map can hold
                // fewer entries than the count that was read.
                collections.put(collectionID, crdt);
            }

            return new RemoteStateResultMessage(nimbusID, collections);
        }
    };

}
