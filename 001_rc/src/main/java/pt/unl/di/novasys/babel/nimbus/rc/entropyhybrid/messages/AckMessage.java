/*
 * Carries a peer's acknowledgement of a sequence number for one collection, tagged with the
 * acknowledging host, and converts it to and from bytes with the shared serializer.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class AckMessage extends ProtoMessage {

    public final static short MSG_CODE = 602;

    private int seqNumber;
    private Host origin;
    private String collectionID;

    /**
     * The objectID argument is stored as collectionID, and the parameter order here differs from
     * the wire order, so callers and the deserializer must match arguments by position.
     */
    public AckMessage(String objectID, int seqNumber, Host origin) {
        super(AckMessage.MSG_CODE);
        this.collectionID = objectID;
        this.seqNumber = seqNumber;
        this.origin = origin;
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

    public static final ISerializer<AckMessage> serializer = new ISerializer<AckMessage>() {
        @Override
        public void serialize(AckMessage msg, ByteBuf out) throws IOException {
            // Wire order is sequence number, origin host, then collection ID; deserialize reads in
            // exactly this order, so both sides must change together.
            out.writeInt(msg.getSeqNumber());
            Host.serializer.serialize(msg.getOrigin(), out);
            Utils.encodeUTF8(msg.collectionID, out);
        }

        @Override
        public AckMessage deserialize(ByteBuf in) throws IOException {
            int seqNumber = in.readInt();
            Host origin = Host.serializer.deserialize(in);
            String collectionID = Utils.decodeUTF8(in);

            return new AckMessage(collectionID, seqNumber, origin);
        }
    };
}
