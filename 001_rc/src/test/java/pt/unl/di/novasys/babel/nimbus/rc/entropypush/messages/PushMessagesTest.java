/*
 * Round-trips the push anti-entropy ack and delta messages through Wire.roundTrip. It checks that
 * the collection ID, sequence number, origin and, for the delta, the CRDT content read back
 * unchanged; each message's fields are gathered into one List for a single assertion.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropypush.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

import pt.unl.di.novasys.babel.nimbus.rc.Wire;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.data.Host;

class PushMessagesTest {

    @Test
    void messagesSurviveTheWire() throws Exception {
        Host host = new Host(InetAddress.getLoopbackAddress(), 7001);
        DeltaOORMap delta = Wire.delta(new ReplicaID(new Peer(host.getAddress(), host.getPort())));

        AckMessage ack = Wire.roundTrip(AckMessage.serializer, new AckMessage("ks/coll", 5, host));
        assertEquals(List.of("ks/coll", 5, host), List.of(ack.getCollectionID(), ack.getSeqNumber(), ack.getOrigin()));

        // The delta message has no destination field here, unlike the hybrid one, and its CRDT is
        // checked by toString.
        DeltaMessage dm = Wire.roundTrip(DeltaMessage.serializer, new DeltaMessage("ks/coll", delta, 6, host));
        assertEquals(List.of("ks/coll", delta.toString(), 6, host),
                List.of(dm.getCollectionID(), dm.getDelta().toString(), dm.getSeqNumber(), dm.getOrigin()));
    }
}
