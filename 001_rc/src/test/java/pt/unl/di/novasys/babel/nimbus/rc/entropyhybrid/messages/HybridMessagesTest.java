/*
 * Checks that the hybrid anti-entropy messages (ack, delta, version-vector changes, version
 * vector) survive Wire.roundTrip and read back the values given to their constructors. Each
 * message's getters are collected into a List and compared with a List.of the expected values, so
 * one assertion covers every field and a failure shows the whole tuple.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

import pt.unl.di.novasys.babel.nimbus.rc.Wire;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.data.Host;

class HybridMessagesTest {

    @Test
    void messagesSurviveTheWire() throws Exception {
        // The destination shares the address but uses another port, so it differs from host and an
        // origin/destination swap in the serializer would fail the check.
        Host host = new Host(InetAddress.getLoopbackAddress(), 7001), destination = new Host(host.getAddress(), 7002);
        DeltaOORMap delta = Wire.delta(new ReplicaID(new Peer(host.getAddress(), host.getPort())));
        // The version vector comes from the delta's causal context, so the version-vector message
        // carries the vector of a real delta.
        VersionVector vv = delta.getCausalContext().getVV();

        AckMessage ack = Wire.roundTrip(AckMessage.serializer, new AckMessage("ks/coll", 5, host));
        assertEquals(List.of("ks/coll", 5, host), List.of(ack.getCollectionID(), ack.getSeqNumber(), ack.getOrigin()));

        DeltaMessage dm = Wire.roundTrip(DeltaMessage.serializer, new DeltaMessage("ks/coll", delta, 6, host, destination));
        // The delta is compared through its toString, so the decoded CRDT must render the same as
        // the one that was sent.
        assertEquals(List.of("ks/coll", delta.toString(), 6, host, destination),
                List.of(dm.getCollectionID(), dm.getDelta().toString(), dm.getSeqNumber(), dm.getOrigin(), dm.getDestination()));

        // The flag is true rather than false, so a serializer that dropped it and fell back to the
        // default would be caught.
        VersionVectorChangesMessage cm = Wire.roundTrip(VersionVectorChangesMessage.serializer, new VersionVectorChangesMessage("m1", true));
        assertEquals(List.of("m1", true), List.of(cm.getMID(), cm.getChanges()));

        VersionVectorMessage vm = Wire.roundTrip(VersionVectorMessage.serializer, new VersionVectorMessage("m1", "ks/coll", vv, host));
        assertEquals(List.of("m1", "ks/coll", vv.toString(), host),
                List.of(vm.getMID(), vm.getCollectionID(), vm.getVersionVector().toString(), vm.getOrigin()));
    }
}
