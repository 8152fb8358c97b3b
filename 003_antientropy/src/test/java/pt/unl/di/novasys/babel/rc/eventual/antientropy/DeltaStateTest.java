/*
 * Checks numbering and ack tracking in the antientropy DeltaState. Both putCRDT overloads (with
 * and without a NimbusID) draw from one counter that starts at the constructor's value, and each
 * buffered delta keeps its origin. updateAcks keeps the highest ack per host, and -1 stands for a
 * host that has not acked.
 */
package pt.unl.di.novasys.babel.rc.eventual.antientropy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

import pt.unl.di.novasys.babel.rc.eventual.antientropy.utils.DeltaState;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

class DeltaStateTest {

    private final Host a = new Host(InetAddress.getLoopbackAddress(), 7000);
    private final Host b = new Host(InetAddress.getLoopbackAddress(), 7001);

    @Test
    void bothPutFormsNumberConsecutivelyFromTheStartValue() {
        // A start value of 5 means the first put gets 5 and the second 6, leaving the next
        // sequence number at 7.
        DeltaState state = new DeltaState("ks/coll", 5);
        state.putCRDT(new NimbusID("ks/coll/x"), new DeltaMVRegister(null), a); // collection protocol
        state.putCRDT(new DeltaMVRegister(null), b);                             // object protocol
        assertEquals(List.of(5, 6), List.copyOf(state.getBuffer().keySet()));
        assertEquals(7, state.getSeqNumber());
        assertEquals(a, state.getDeltaBuffer(5).getOrigin());
        assertEquals(b, state.getDeltaBuffer(6).getOrigin());
    }

    @Test
    void acksKeepTheirMaximum() {
        DeltaState state = new DeltaState("obj");
        // A host that has never acked reads as -1.
        assertEquals(-1, state.getACK(a));
        state.updateAcks(a, 5);
        // The lower ack of 3 after 5 is ignored, so a keeps 5.
        state.updateAcks(a, 3);
        state.updateAcks(b, 2);
        assertEquals(5, state.getACK(a));
        assertEquals(2, state.getACK(b));
    }
}
