/*
 * Carries a list of timestamped positions, the host they came from and how many hops the message
 * has travelled. Public construction starts the hop count at zero. Each serialization writes the
 * count plus one, and deserialization passes the value it reads to the private constructor, so a
 * message re-sent at every node counts up by one per hop. Each entry is encoded as its coordinates
 * followed by its timestamp, in list order.
 */
package pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.temp.Trajectory;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.Coordinates;

public class TrajectoryMessage extends ProtoMessage {

    public final static short MSG_CODE = 6409;

    private List<Trajectory> trajectory;
    private Host origin;
    private int hopCount;

    public TrajectoryMessage(List<Trajectory> trajectory, Host origin){
        super(MSG_CODE);
        this.trajectory = trajectory;
        this.origin = origin;
        this.hopCount = 0;
    }

    /**
     * Called only by the deserializer, so the hop count read from the wire is kept rather than
     * reset to zero.
     */
    private TrajectoryMessage(List<Trajectory> trajectory, Host origin, int hopCount){
        super(MSG_CODE);
        this.trajectory = trajectory;
        this.origin = origin;
        this.hopCount = hopCount;
    }

    public Host getOrigin() {
        return origin;
    }

    public List<Trajectory> getTrajectory() {
        return trajectory;
    }

    public int getHopCount() {
        return hopCount;
    }

    public static final ISerializer<TrajectoryMessage> serializer = new ISerializer<TrajectoryMessage>() {
        @Override
        public void serialize(TrajectoryMessage msg, ByteBuf out) throws IOException {
            // The entry count comes first so the decoder can check it and size its list before
            // reading any entries.
            out.writeInt(msg.getTrajectory().size());
            for(Trajectory t : msg.trajectory){
                Coordinates.serializer.serialize(t.getPosition(), out);
                out.writeLong(t.getTimestamp());
            }
            Host.serializer.serialize(msg.getOrigin(), out);
            out.writeInt(msg.hopCount + 1); // the receiver is one hop further
        }

        @Override
        public TrajectoryMessage deserialize(ByteBuf in) throws IOException {
            int size = in.readInt();
            // every entry carries at least its timestamp
            if (size < 0 || size > in.readableBytes() / Long.BYTES) {
                throw new IOException("Invalid trajectory size: " + size);
            }
            // Example: with 80 readable bytes after the count, at most 10 entries pass the check
            // above, and a larger count fails before any list is allocated.
            List<Trajectory> trajectory = new ArrayList<>(size);
            for(int i = 0; i < size; i++){
                Coordinates coords = Coordinates.serializer.deserialize(in);
                long ts = in.readLong();
                trajectory.add(new Trajectory(ts, coords));
            }

            Host origin = Host.serializer.deserialize(in);
            // The sender has already incremented this value, so a message sent straight from its
            // origin decodes with a hop count of 1.
            int hopCount = in.readInt();

            return new TrajectoryMessage(trajectory, origin, hopCount);
        }
    };

}
