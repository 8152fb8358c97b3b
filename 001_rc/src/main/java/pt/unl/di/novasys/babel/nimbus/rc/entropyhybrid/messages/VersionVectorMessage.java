/*
 * Carries a version vector for one collection together with the mid string and the sending host,
 * and encodes all four fields for the network. Receivers get the vector back through the shared
 * VersionVector serializer, so both ends must agree on that format as well as on the field order
 * below.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class VersionVectorMessage extends ProtoMessage {

    public static final short MSG_CODE = 605;
    private VersionVector vv;
    private String mid;
    private String collectionID;
    private Host origin;

    /**
     * Argument order is mid, then objectID (stored as collectionID); the wire order puts the
     * collection ID first, so deserialize reorders the values when it calls this constructor.
     */
    public VersionVectorMessage(String mid, String objectID, VersionVector vv, Host origin) {
        super(MSG_CODE);
        this.vv = vv;
        this.mid = mid;
        this.collectionID = objectID;
        this.origin = origin;
    }

    public String getMID() {
        return mid;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public VersionVector getVersionVector() {
        return vv;
    }

    public Host getOrigin() {
        return origin;
    }

    public static final ISerializer<VersionVectorMessage> serializer = new ISerializer<VersionVectorMessage>() {

        @Override
        public void serialize(VersionVectorMessage msg, ByteBuf out) throws IOException {
            // Wire order is collection ID, version vector, mid, then origin, mirrored field for
            // field in deserialize.
            Utils.encodeUTF8(msg.collectionID, out);
            VersionVector.serializer.serialize(msg.vv, out);
            Utils.encodeUTF8(msg.mid, out);
            Host.serializer.serialize(msg.origin, out);
        }

        @Override
        public VersionVectorMessage deserialize(ByteBuf in) throws IOException {
            String collectionID = Utils.decodeUTF8(in);
            VersionVector vv = VersionVector.serializer.deserialize(in);
            String mid = Utils.decodeUTF8(in);
            Host origin = Host.serializer.deserialize(in);

            return new VersionVectorMessage(mid, collectionID, vv, origin);
        }
    };

}
