/*
 * Sends one storage operation, aimed at the object named by a NimbusID, to another node. The wire
 * form is the NimbusID followed by the operation as encoded by NimbusUtils, and deserialize
 * decodes them in that order.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;

public class RemoteOperationMessage extends ProtoMessage {
    public static final short MSG_CODE = 6402;

    private NimbusID nimbusID;
    private CommonOperation op;

    public RemoteOperationMessage(NimbusID nimbusID, CommonOperation op) {
        super(MSG_CODE);

        this.nimbusID = nimbusID;
        this.op = op;
    }

    public CommonOperation getOperation() {
        return op;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public static final ISerializer<RemoteOperationMessage> serializer = new ISerializer<RemoteOperationMessage>() {

        @Override
        public void serialize(RemoteOperationMessage msg, ByteBuf out) throws IOException {
            NimbusID.serializer.serialize(msg.nimbusID, out);
            // Encoding the operation is left to NimbusUtils, so this message round-trips only
            // while serializeOperation and deserializeOperation stay symmetric.
            NimbusUtils.serializeOperation(msg.op, out);
        }

        @Override
        public RemoteOperationMessage deserialize(ByteBuf in) throws IOException {
            NimbusID nimbusID = NimbusID.serializer.deserialize(in);
            CommonOperation op = NimbusUtils.deserializeOperation(in);
            return new RemoteOperationMessage(nimbusID, op);
        }
    };

}
