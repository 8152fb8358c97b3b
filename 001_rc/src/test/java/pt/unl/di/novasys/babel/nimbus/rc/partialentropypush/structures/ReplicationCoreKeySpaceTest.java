/*
 * Checks delta garbage collection in ReplicationCoreKeySpace. Eight deltas numbered 0 to 7 are
 * buffered for collection "coll", hosts acknowledge sequence numbers, and
 * garbageCollectDeltas(minGCAcks) is called. The buffer keys left over show what it dropped:
 * deltas below the lowest ack go once enough hosts have acked, and the delta equal to the ack
 * stays.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.util.Set;

import org.junit.jupiter.api.Test;

import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.utils.DeltaState;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

class ReplicationCoreKeySpaceTest {

    static ReplicaID replica(int port) {
        return new ReplicaID(new Peer(InetAddress.getLoopbackAddress(), port));
    }

    final ReplicaID a = replica(7001), b = replica(7002);
    final ReplicationCoreKeySpace keySpace = new ReplicationCoreKeySpace("ks");
    /**
     * The state is taken from the keyspace, so garbage collection works on the same buffer the
     * constructor fills.
     */
    final DeltaState state = keySpace.getDeltaState("coll");

    /** Deltas numbered 0 to 7. */
    ReplicationCoreKeySpaceTest() {
        // Each putCRDT takes the next sequence number from 0, giving keys 0 to 7.
        for (int i = 0; i < 8; i++)
            state.putCRDT(new NimbusID("ks", "coll"), new DeltaOORMap(a), a.getHost());
    }

    @Test
    void dropsTheDeltasBelowTheLowestAck() {
        // a acks 5 and b acks 7, so the lowest ack is 5 and, with minGCAcks 1, keys 0 to 4 go
        // while 5, 6 and 7 stay.
        keySpace.replaceReplicas("coll", Set.of(a, b));
        state.updateAcks(a.getHost(), 5);
        state.updateAcks(b.getHost(), 7);
        keySpace.garbageCollectDeltas(1);
        assertEquals(Set.of(5, 6, 7), state.getBuffer().keySet());
    }

    @Test
    void twoReplicasWithMinGCAcksThreeNeedTwoHostsAtTheLowestAck() {
        keySpace.replaceReplicas("coll", Set.of(a, b));
        state.updateAcks(a.getHost(), 5);
        // Only a has acked; with three acks required and two replicas, one host is not enough and
        // all eight deltas remain.
        keySpace.garbageCollectDeltas(3);
        assertEquals(8, state.getBuffer().size());
        state.updateAcks(b.getHost(), 5);
        // Now both replicas are at 5, so the deltas below 5 go.
        keySpace.garbageCollectDeltas(3);
        assertEquals(Set.of(5, 6, 7), state.getBuffer().keySet());
    }

    @Test
    void withNoReplicasAnyAckSufficesButNoAckPrunesNothing() {
        // With no replicas and no acks there is nothing to collect from, so all eight remain.
        keySpace.garbageCollectDeltas(3);
        assertEquals(8, state.getBuffer().size());
        state.updateAcks(a.getHost(), 5);
        // One ack at 5 from a, which is not in any replica set, is enough here to drop keys 0 to
        // 4.
        keySpace.garbageCollectDeltas(3);
        assertEquals(Set.of(5, 6, 7), state.getBuffer().keySet());
    }
}
