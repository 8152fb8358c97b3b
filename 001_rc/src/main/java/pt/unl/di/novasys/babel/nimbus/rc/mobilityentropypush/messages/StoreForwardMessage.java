/*
 * Wraps a protocol message together with the host it is meant for, so the pair can be held and
 * passed on as one message. The serializer writes the destination, then a short id, then the
 * wrapped message's body; the deserializer reads them back in the same order and rebuilds the
 * wrapper. Only the Ack and Delta codes carry a body, so for the wrapped message to decode
 * non-null, the id written must match one of them.
 */
package pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages.AckMessage;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages.DeltaMessage;

public class StoreForwardMessage extends ProtoMessage {

    public final static short MSG_CODE = 6408;

    /**
     * Host the wrapped message is addressed to; it is written first on the wire.
     */
    private Host destination;

    private ProtoMessage msg;

    public StoreForwardMessage(Host destination, ProtoMessage msg) {
        super(MSG_CODE);
        this.destination = destination;
        this.msg = msg;
    }

    public Host getDestination() {
        return destination;
    }

    public ProtoMessage getMessage() {
        return msg;
    }

    public static final ISerializer<StoreForwardMessage> serializer = new ISerializer<>() {

        @Override
        public void serialize(StoreForwardMessage msg, ByteBuf out) throws IOException {
            Host.serializer.serialize(msg.destination, out);
            // id of the wrapped message, so the receiver knows how to decode it
            short innerId = msg.msg != null ? msg.msg.getId() : msg.getId();
            // When no message is wrapped, the wrapper's own code 6408 is written, which matches
            // neither branch below, so no body follows and the decoded wrapper holds a null
            // message.
            out.writeShort(innerId);
            if (innerId == AckMessage.MSG_CODE) {
                AckMessage.serializer.serialize((AckMessage) msg.msg, out);
            }
            if (innerId == DeltaMessage.MSG_CODE) {
                DeltaMessage.serializer.serialize((DeltaMessage) msg.msg, out);
            }
        }

        @Override
        public StoreForwardMessage deserialize(ByteBuf in) throws IOException {
            Host destination = Host.serializer.deserialize(in);
            ProtoMessage msg = null;
            // The id has to be read before the body because it alone decides which decoder
            // consumes the remaining bytes.
            short msgID = in.readShort();
            if (msgID == AckMessage.MSG_CODE) {
                msg = AckMessage.serializer.deserialize(in);
            }
            if (msgID == DeltaMessage.MSG_CODE) {
                msg = DeltaMessage.serializer.deserialize(in);
            }
            return new StoreForwardMessage(destination, msg);
        }
    };

}
