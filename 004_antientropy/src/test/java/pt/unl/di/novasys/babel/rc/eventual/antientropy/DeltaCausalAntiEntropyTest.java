/*
 * Checks that one propagation tick of the delta anti-entropy core leaves a buffered delta as it
 * was, by comparing that delta's string form before and after the tick. The core is built straight
 * from properties and fed two deltas of one register through its request handler. Reflection then
 * adds a connected neighbour, sets that neighbour's ack for object o to 0 and calls the private
 * timer handler, so the test needs no Babel runtime or network traffic.
 */
package pt.unl.di.novasys.babel.rc.eventual.antientropy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

import pt.unl.di.novasys.babel.rc.commons.requests.state.requests.PropagateStateRequest;
import pt.unl.di.novasys.babel.rc.eventual.antientropy.timers.PropagateDeltasTimer;
import pt.unl.di.novasys.babel.rc.eventual.antientropy.utils.DeltaState;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.data.Host;

class DeltaCausalAntiEntropyTest {

    @SuppressWarnings("unchecked")
    private static <T> T field(DeltaCausalAntiEntropy core, String name) throws Exception {
        // Looks the field up on the core's class by name. The cast to T is unchecked, so a wrong
        // type argument fails only where the value is used.
        Field f = DeltaCausalAntiEntropy.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(core);
    }

    @Test
    void sendingTheJoinOfBufferedDeltasLeavesThemUnchanged() throws Exception {
        Properties props = new Properties();
        props.setProperty("ReplicationCore.storageSystemID", "1");
        props.setProperty("ReplicationCore.channel.address", "127.0.0.1");
        props.setProperty("ReplicationCore.channel.port", "0");
        Peer self = new Peer(InetAddress.getByName("127.0.0.1"), 0);
        DeltaCausalAntiEntropy core = new DeltaCausalAntiEntropy(self, props);

        DeltaMVRegister register = new DeltaMVRegister(new ReplicaID(self));
        // Each assign returns a delta of the register. Both deltas are later buffered under object
        // o.
        DeltaMVRegister first = register.assign(new StringType("x"), register.getCausalContext());
        DeltaMVRegister second = register.assign(new StringType("y"), register.getCausalContext());
        // The text is captured before propagation, so the final assertion shows whether joining
        // the buffered deltas changed this delta in place.
        String before = first.toString();
        core.uponPropagateCRDTRequest(new PropagateStateRequest("o", first, (short) 1), (short) 1);
        core.uponPropagateCRDTRequest(new PropagateStateRequest("o", second, (short) 1), (short) 1);

        // A connected neighbour that acked 0 is sent deltas 0 and 1 joined in one message.
        Host neighbour = new Host(InetAddress.getByName("127.0.0.2"), 1);
        DeltaCausalAntiEntropyTest.<Set<Host>>field(core, "connectedNeighbors").add(neighbour);
        DeltaCausalAntiEntropyTest.<Map<String, DeltaState>>field(core, "buffer").get("o").updateAcks(neighbour, 0);
        Method tick = DeltaCausalAntiEntropy.class.getDeclaredMethod("uponPropagateDeltasTimer", PropagateDeltasTimer.class, long.class);
        tick.setAccessible(true);
        // The arguments are a timer and a time of 0, matching the private handler's two parameters
        // looked up above.
        tick.invoke(core, new PropagateDeltasTimer(), 0L);

        assertEquals(before, first.toString());
    }
}
