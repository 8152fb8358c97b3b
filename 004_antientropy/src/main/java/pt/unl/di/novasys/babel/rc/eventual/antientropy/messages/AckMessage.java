package pt.unl.di.novasys.babel.rc.eventual.antientropy.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.Utils;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Carries a sequence number, the host it names as origin, and the object ID it refers to.
 */
public class AckMessage extends ProtoMessage {

    public final static short MSG_CODE = 602;

    private int seqNumber;
    private Host origin;
    private String objectID;

    public AckMessage(String objectID, int seqNumber, Host origin) {
        super(MSG_CODE);
        this.objectID = objectID;
        this.seqNumber = seqNumber;
        this.origin = origin;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public Host getOrigin() {
        return origin;
    }

    public String getObjectID() {
        return objectID;
    }

    public static final ISerializer<AckMessage> serializer = new ISerializer<AckMessage>() {
        @Override
        public void serialize(AckMessage msg, ByteBuf out) throws IOException {
            // Wire order is seqNumber, origin, objectID; deserialize must read in exactly this
            // order. DeltaMessage puts objectID first, so the two layouts differ.
            out.writeInt(msg.getSeqNumber());
            Host.serializer.serialize(msg.getOrigin(), out);
            Utils.encodeUTF8(msg.getObjectID(), out);
        }

        @Override
        public AckMessage deserialize(ByteBuf in) throws IOException {
            // Reads mirror serialize field for field; reordering either side corrupts every later
            // field.
            int seqNumber = in.readInt();
            Host origin = Host.serializer.deserialize(in);
            String objectID = Utils.decodeUTF8(in);
            return new AckMessage(objectID, seqNumber, origin);
        }
    };
}
