/*
 * Exercises the mobility-aware push core. willEncounterWithin, given single-point trajectories,
 * returns a positive delay in milliseconds when the two points are within the configured radius at
 * a time inside the time limit, and -1 otherwise. A TrajectoryMessage gains one hop on each
 * serialize/deserialize pass.
 */
package pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.messages.TrajectoryMessage;
import pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.temp.Trajectory;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.Coordinates;

class MobilityAwareAntiEntropyPushTest {

    @Test
    void meetsOnlyWithinTheRadiusAndTheTimeLimit() throws Exception {
        Properties props = new Properties();
        props.setProperty("NimbusReplicationCore.channel.port", "0");
        // A radius of 100 m and a time limit of 10000 ms are the thresholds the three encounter
        // cases fall on either side of.
        props.setProperty("NimbusReplicationCore.Mobility.radiusMeters", "100");
        props.setProperty("NimbusReplicationCore.Mobility.timeLimit", "10000");
        MobilityAwareAntiEntropyPush core = new MobilityAwareAntiEntropyPush(new Peer(InetAddress.getLoopbackAddress(), 0), props);
        // 0.0005 degrees of latitude is about 56 m, 0.01 degrees about 1.1 km
        Coordinates here = new Coordinates(38.66, -9.2), near = new Coordinates(38.6605, -9.2), far = new Coordinates(38.67, -9.2);
        // soon is 5 s ahead, inside the 10 s limit; late is 15 s ahead, past it.
        long soon = System.currentTimeMillis() + 5000, late = soon + 10000;

        // here and near are about 56 m apart at the same moment, inside the 100 m radius, so an
        // encounter is expected.
        long in = core.willEncounterWithin(List.of(new Trajectory(soon, here)), List.of(new Trajectory(soon, near)));
        // The upper bound is 5000 because some milliseconds pass between computing soon and the
        // call, so the remaining delay can only be at most 5000.
        assertTrue(in > 0 && in <= 5000, "meets in " + in + " ms");
        // far is about 1.1 km away, beyond the radius, so even at an allowed time there is no
        // encounter.
        assertEquals(-1, core.willEncounterWithin(List.of(new Trajectory(soon, here)), List.of(new Trajectory(soon, far))));
        // Both trajectories are at the same point, but 15 s ahead, so the time limit alone rejects
        // the encounter.
        assertEquals(-1, core.willEncounterWithin(List.of(new Trajectory(late, here)), List.of(new Trajectory(late, here))));
    }

    @Test
    void eachHopAddsOneToTheHopCount() throws Exception {
        TrajectoryMessage msg = new TrajectoryMessage(List.of(new Trajectory(1, new Coordinates(38.66, -9.2))),
                new Host(InetAddress.getLoopbackAddress(), 7000));
        // The deserialized copy is fed back in on each pass, so the count goes from 1 after the
        // first pass to 2 after the second.
        for (int hop = 1; hop <= 2; hop++) {
            ByteBuf wire = Unpooled.buffer();
            TrajectoryMessage.serializer.serialize(msg, wire);
            msg = TrajectoryMessage.serializer.deserialize(wire);
            assertEquals(hop, msg.getHopCount());
        }
    }
}
