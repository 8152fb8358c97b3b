/*
 * Reports the outcome of a remote operation: the target NimbusID, a status, an optional delta CRDT
 * and a text message. The serializer writes the ID and status, then a presence flag, then the CRDT
 * type and body only when the flag is true, and finally the message string. Deserialize mirrors
 * this and leaves the CRDT null when the flag is false.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class RemoteOperationResultMessage extends ProtoMessage {

    public static final short MSG_CODE = 6403;

    private NimbusID nimbusID;
    private CommonOperationStatus status;
    private DeltaCausalCRDT crdt;
    /**
     * Free text sent along with the status and encoded as UTF-8 on the wire.
     */
    private String message;

    /**
     * crdt may be null here, because the serializer encodes its absence with a flag.
     */
    public RemoteOperationResultMessage(NimbusID nimbusID, CommonOperationStatus status, DeltaCausalCRDT crdt, String message) {
        super(MSG_CODE);

        this.nimbusID = nimbusID;
        this.status = status;
        this.crdt = crdt;
        this.message = message;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public DeltaCausalCRDT getCRDT() {
        return crdt;
    }

    public CommonOperationStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public static final ISerializer<RemoteOperationResultMessage> serializer = new ISerializer<RemoteOperationResultMessage>() {

        @Override
        public void serialize(RemoteOperationResultMessage msg, ByteBuf out) throws IOException {
            NimbusID.serializer.serialize(msg.nimbusID, out);
            CommonOperationStatus.serializer.serialize(msg.status, out);
            // The flag lets a null CRDT travel: a result with no state writes false and goes
            // straight to the message, and the reader then skips the type and body as well.
            out.writeBoolean(msg.crdt != null);
            if (msg.crdt != null) {
                CRDTsTypes.serializer.serialize(msg.crdt.getType(), out);
                msg.crdt.serialize(out);
            }
            // The message text comes last, so the reader reaches it only after it has consumed the
            // flag and any CRDT.
            Utils.encodeUTF8(msg.getMessage(), out);
        }

        @Override
        public RemoteOperationResultMessage deserialize(ByteBuf in) throws IOException {
            NimbusID nimbusID = NimbusID.serializer.deserialize(in);
            CommonOperationStatus status = CommonOperationStatus.serializer.deserialize(in);
            boolean hasCRDT = in.readBoolean();
            DeltaCausalCRDT crdt = null;
            if (hasCRDT) {
                CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
                // A CRDT that is present must be delta-flavoured; otherwise deserialization stops
                // with IOException before the cast.
                if (!type.isOfFlavor(CRDTsTypes.FLAVOR.DELTA))
                    throw new IOException("CRDT received is not delta-based!");
                crdt = (DeltaCausalCRDT) GenericCRDT.deserializeDataType(type, in);
            }
            String message = Utils.decodeUTF8(in);
            return new RemoteOperationResultMessage(nimbusID, status, crdt, message);
        }
    };

}
