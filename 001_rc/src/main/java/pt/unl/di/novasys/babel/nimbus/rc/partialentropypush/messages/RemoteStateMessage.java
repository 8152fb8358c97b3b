/*
 * Message carrying only a NimbusID, whose wire form is exactly that ID's encoding; deserialize
 * rebuilds the message from that single field.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class RemoteStateMessage extends ProtoMessage {

    /**
     * Code 6404 is one of the consecutive codes 6400 to 6405 taken in this package, so a new
     * message here needs a code outside that range.
     */
    public static final short MSG_CODE = 6404;

    private NimbusID nimbusID;

    public RemoteStateMessage(NimbusID nimbusID) {
        super(MSG_CODE);
        this.nimbusID = nimbusID;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public static final ISerializer<RemoteStateMessage> serializer = new ISerializer<RemoteStateMessage>() {

        @Override
        public void serialize(RemoteStateMessage msg, ByteBuf out) throws IOException {
            NimbusID.serializer.serialize(msg.nimbusID, out);
        }

        @Override
        public RemoteStateMessage deserialize(ByteBuf in) throws IOException {
            NimbusID nimbusID = NimbusID.serializer.deserialize(in);
            return new RemoteStateMessage(nimbusID);
        }
    };

}
