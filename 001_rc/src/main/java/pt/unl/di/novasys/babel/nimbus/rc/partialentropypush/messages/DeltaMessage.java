/*
 * Carries one delta CRDT keyed by a NimbusID, with its sequence number and origin host.
 * Serialization writes the NimbusID, sequence number, host, CRDT type tag and then the CRDT body.
 * Deserialize reads them in the same order, and the type tag decides which concrete CRDT is
 * rebuilt.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class DeltaMessage extends ProtoMessage {
    public static final short MSG_CODE = 6401;

    private NimbusID nimbusID;
    private DeltaCausalCRDT delta;
    private int seqNumber;
    private Host origin;

    public DeltaMessage(NimbusID nimbusID, DeltaCausalCRDT delta, int seqNumber, Host origin) {
        super(MSG_CODE);
        this.delta = delta;
        this.seqNumber = seqNumber;
        this.origin = origin;
        this.nimbusID = nimbusID;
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

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public static final ISerializer<DeltaMessage> serializer = new ISerializer<DeltaMessage>() {

        @Override
        public void serialize(DeltaMessage msg, ByteBuf out) throws IOException {
            NimbusID.serializer.serialize(msg.nimbusID, out);
            out.writeInt(msg.seqNumber);
            Host.serializer.serialize(msg.origin, out);
            // Writing the type before the body lets the receiver choose the concrete class, so
            // these two steps cannot be swapped.
            CRDTsTypes.serializer.serialize(msg.delta.getType(), out);
            msg.delta.serialize(out);
        }

        @Override
        public DeltaMessage deserialize(ByteBuf in) throws IOException {
            NimbusID nimbusID = NimbusID.serializer.deserialize(in);
            int seqNumber = in.readInt();
            Host origin = Host.serializer.deserialize(in);
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            // Only delta-flavoured types pass this check; anything else throws IOException before
            // the body is read, which keeps the cast below from failing.
            if (!type.isOfFlavor(CRDTsTypes.FLAVOR.DELTA))
                throw new IOException("CRDT received is not delta-based!");
            // The concrete class comes from the type tag, and the cast relies on the flavor check
            // above.
            DeltaCausalCRDT delta = (DeltaCausalCRDT) GenericCRDT.deserializeDataType(type, in);
            return new DeltaMessage(nimbusID, delta, seqNumber, origin);
        }
    };
}
