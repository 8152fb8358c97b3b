/*
 * Carries one delta CRDT for a collection from an origin host to a destination host, numbered with
 * a sequence number, and encodes it so the receiver can rebuild the concrete CRDT type. The
 * serializer writes the type tag ahead of the CRDT body, and the deserializer uses that tag to
 * choose how to decode the body.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class DeltaMessage extends ProtoMessage {

    public static final short MSG_CODE = 603;
    private DeltaCausalCRDT delta;
    private int seqNumber;
    private Host origin;
    private String collectionID;
    private Host destination;

    /**
     * The objectID argument is stored as collectionID, and the delta is kept by reference rather
     * than copied.
     */
    public DeltaMessage(String objectID, DeltaCausalCRDT delta, int seqNumber, Host origin, Host destination) {
        super(MSG_CODE);
        this.delta = delta;
        this.seqNumber = seqNumber;
        this.origin = origin;
        this.collectionID = objectID;
        this.destination = destination;
    }

    public DeltaCausalCRDT getDelta() {
        return delta;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public Host getOrigin() {
        return origin;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public Host getDestination() {
        return destination;
    }

    public static final ISerializer<DeltaMessage> serializer = new ISerializer<DeltaMessage>() {

        @Override
        public void serialize(DeltaMessage msg, ByteBuf out) throws IOException {
            Utils.encodeUTF8(msg.collectionID, out);
            out.writeInt(msg.seqNumber);
            Host.serializer.serialize(msg.origin, out);
            Host.serializer.serialize(msg.destination, out);
            // The CRDT type tag must come before the body because the reader needs it to pick the
            // decoder; the fields before it are read back in the same order they are written here.
            CRDTsTypes.serializer.serialize(msg.delta.getType(), out);
            msg.delta.serialize(out);
        }

        @Override
        public DeltaMessage deserialize(ByteBuf in) throws IOException {
            String collectionID = Utils.decodeUTF8(in);
            int seqNumber = in.readInt();
            Host origin = Host.serializer.deserialize(in);
            Host destination = Host.serializer.deserialize(in);
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            // Any type that is not of the delta flavor fails decoding with an IOException before
            // the cast to DeltaCausalCRDT is attempted.
            if (!type.isOfFlavor(CRDTsTypes.FLAVOR.DELTA))
                throw new IOException("CRDT received is not delta-based!");
            DeltaCausalCRDT delta = (DeltaCausalCRDT) GenericCRDT.deserializeDataType(type, in);

            return new DeltaMessage(collectionID, delta, seqNumber, origin, destination);
        }
    };

}
