/*
 * Models the acknowledgement a peer sends for one collection: a sequence number, the origin host
 * it refers to, and the collection ID. The serializer writes the sequence number, then the host,
 * then the ID as UTF-8, and deserialize must read them back in that same order. This order differs
 * from DeltaMessage, which writes the ID first.
 */
package pt.unl.di.novasys.babel.rc.eventual.antientropy.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.Utils;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Acknowledges, for one collection, the delta sequence number reached from the given origin host.
 * Carries a sequence number, the host it names as origin, and the collection or object ID it
 * refers to.
 */
public class AckMessage extends ProtoMessage{

    /**
     * Message code 602, distinct from DeltaMessage's 603.
     */
    public final static short MSG_CODE = 602;

    private String collectionID;
    private int seqNumber;
    private Host origin;

    public AckMessage(String objectID, int seqNumber, Host origin){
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

    /**
     * Returns the same field as getCollectionID.
     */
    public String getObjectID() {
        return collectionID;
    }

    public static final ISerializer<AckMessage> serializer = new ISerializer<AckMessage>() {

        @Override
        public void serialize(AckMessage msg, ByteBuf out) throws IOException {
            // The field order here must match deserialize exactly.
            out.writeInt(msg.getSeqNumber());
            Host.serializer.serialize(msg.getOrigin(), out);
            Utils.encodeUTF8(msg.collectionID, out);

        }

        @Override
        public AckMessage deserialize(ByteBuf in) throws IOException {
            int seqNumber = in.readInt();
            Host origin = Host.serializer.deserialize(in);
            String collectionID = Utils.decodeUTF8(in);

            // The constructor takes the ID first, unlike the order in which the fields are read.
            return new AckMessage(collectionID, seqNumber, origin);
        }
    };
}
