/*
 * Carries an acknowledgement of one sequence number for a collection, sent on behalf of an origin
 * host. The serializer writes an int sequence number, then the host, then the UTF-8 collection ID,
 * and deserialize reads them back in that same order, so the two methods must change together.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropypush.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class AckMessage extends ProtoMessage {
    /**
     * Code 602 identifies this message type and is distinct from the 603 used by the delta message
     * in the same package.
     */
    public static final short MSG_CODE = 602;

    private String collectionID;
    private int seqNumber;
    private Host origin;

    public AckMessage(String objectID, int seqNumber, Host origin) {
        super(MSG_CODE);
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
            // The field order here differs from the delta message, which puts the collection ID
            // first; each serializer only has to agree with its own deserialize.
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
