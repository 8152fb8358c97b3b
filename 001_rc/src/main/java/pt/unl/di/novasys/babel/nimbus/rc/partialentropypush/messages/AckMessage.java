/*
 * Acknowledges a sequence number for the CRDT identified by a NimbusID, on behalf of an origin
 * host. The serializer writes an int sequence number, then the origin host, then the NimbusID, and
 * deserialize reads them in the same order.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class AckMessage extends ProtoMessage {
    /**
     * Code 6400 starts the consecutive codes 6400 to 6405 used by this package's messages, which
     * are distinct from the 602 and 603 of the entropypush messages.
     */
    public static final short MSG_CODE = 6400;

    private NimbusID nimbusID;
    private int seqNumber;
    private Host origin;

    public AckMessage(NimbusID crdtID, int seqNumber, Host origin) {
        super(MSG_CODE);
        this.nimbusID = crdtID;
        this.seqNumber = seqNumber;
        this.origin = origin;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public Host getOrigin() {
        return origin;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public static final ISerializer<AckMessage> serializer = new ISerializer<AckMessage>() {

        @Override
        public void serialize(AckMessage msg, ByteBuf out) throws IOException {
            out.writeInt(msg.getSeqNumber());
            Host.serializer.serialize(msg.getOrigin(), out);
            NimbusID.serializer.serialize(msg.nimbusID, out);
        }

        @Override
        public AckMessage deserialize(ByteBuf in) throws IOException {
            int seqNumber = in.readInt();
            Host origin = Host.serializer.deserialize(in);
            NimbusID nimbusID = NimbusID.serializer.deserialize(in);
            return new AckMessage(nimbusID, seqNumber, origin);
        }
    };

}
