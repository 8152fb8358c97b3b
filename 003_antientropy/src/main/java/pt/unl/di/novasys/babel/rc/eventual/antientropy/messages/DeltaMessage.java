package pt.unl.di.novasys.babel.rc.eventual.antientropy.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.Utils;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Carries one delta of a collection or of an object, tagged with the sender's sequence number
 * and origin host.
 */
public class DeltaMessage extends ProtoMessage {

    public final static short MSG_CODE = 603;

    /** Identifier of the collection (or object) this delta belongs to **/
    private String collectionID;
    private DeltaCRDT delta;
    private int seqNumber;
    private Host origin;

    public DeltaMessage(String objectID, DeltaCRDT delta, int seqNumber, Host origin) {
        super(MSG_CODE);
        this.delta = delta;
        this.seqNumber = seqNumber;
        this.origin = origin;
        this.collectionID = objectID;

    }

    public DeltaCRDT getDelta() {
        return delta;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public Host getOrigin() {
        return origin;
    }

    public String getCollectionID(){ return this.collectionID; }

    public String getObjectID() {
        return collectionID;
    }

    public static final ISerializer<DeltaMessage> serializer = new ISerializer<DeltaMessage>() {
        @Override
        public void serialize(DeltaMessage msg, ByteBuf out) throws IOException {
            // Wire order is collectionID, seqNumber, origin, CRDT type, then the delta body;
            // deserialize must mirror it exactly.
            Utils.encodeUTF8(msg.collectionID, out);
            out.writeInt(msg.seqNumber);
            Host.serializer.serialize(msg.origin, out);
            // The type precedes the body so the receiver knows which CRDT class to rebuild.
            CRDTsTypes.serializer.serialize(msg.delta.getType(), out);
            msg.delta.serialize(out);
        }

        @Override
        public DeltaMessage deserialize(ByteBuf in) throws IOException {
            String collectionID = Utils.decodeUTF8(in);
            int seqNumber = in.readInt();
            Host origin = Host.serializer.deserialize(in);
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            // Non-delta types are rejected with an IOException before the cast below, so a wrong
            // type surfaces as an IOException rather than a ClassCastException.
            if(!type.isOfFlavor(CRDTsTypes.FLAVOR.DELTA)) throw new IOException("CRDT received is not delta-based!");

            DeltaCRDT delta = (DeltaCRDT) GenericCRDT.deserializeDataType(type, in);

            return new DeltaMessage(collectionID, delta, seqNumber, origin);
        }
    };
}
