/*
 * Carries a single yes-or-no flag about version vector changes, paired with the mid string, and
 * encodes it as the string followed by one boolean.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public class VersionVectorChangesMessage extends ProtoMessage {

    public static final short MSG_CODE = 604;
    private boolean changes;
    private String mid;

    /**
     * The constructor takes mid first and changes second, matching the order in which the
     * deserializer passes them.
     */
    public VersionVectorChangesMessage(String mid, boolean changes) {
        super(MSG_CODE);
        this.changes = changes;
        this.mid = mid;
    }

    public String getMID() {
        return mid;
    }

    public boolean getChanges() {
        return changes;
    }

    public static final ISerializer<VersionVectorChangesMessage> serializer = new ISerializer<VersionVectorChangesMessage>() {
        @Override
        public void serialize(VersionVectorChangesMessage msg, ByteBuf out) throws IOException {
            // The string is written first and the flag last; readBoolean on the receiving side
            // relies on this order.
            Utils.encodeUTF8(msg.mid, out);
            out.writeBoolean(msg.changes);
        }

        @Override
        public VersionVectorChangesMessage deserialize(ByteBuf in) throws IOException {
            String mid = Utils.decodeUTF8(in);
            boolean changes = in.readBoolean();

            return new VersionVectorChangesMessage(mid, changes);
        }
    };
}
