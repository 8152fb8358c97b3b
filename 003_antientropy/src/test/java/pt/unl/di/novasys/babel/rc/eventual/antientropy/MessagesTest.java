/*
 * Serializes an antientropy AckMessage and DeltaMessage into a Netty buffer and deserializes them
 * from that same buffer. It checks the sequence number, the origin, both the collection-ID and
 * object-ID views of the ID, and for the delta the register's value and replica ID. Each test ends
 * by checking that no bytes remain.
 */
package pt.unl.di.novasys.babel.rc.eventual.antientropy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.util.Set;

import org.junit.jupiter.api.Test;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import pt.unl.di.novasys.babel.rc.eventual.antientropy.messages.AckMessage;
import pt.unl.di.novasys.babel.rc.eventual.antientropy.messages.DeltaMessage;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.data.Host;

/** The serializers' round trip, read back through the getters each protocol calls. */
class MessagesTest {

    /**
     * The origin is a Peer, but the decoded origin is compared with a Host built from its address
     * and port.
     */
    private final Peer origin = new Peer(InetAddress.getLoopbackAddress(), 7000);

    @Test
    void ackMessageRoundTrip() throws Exception {
        ByteBuf buf = Unpooled.buffer();
        AckMessage.serializer.serialize(new AckMessage("ks/coll", 42, origin), buf);
        AckMessage back = AckMessage.serializer.deserialize(buf);
        assertEquals(42, back.getSeqNumber());
        assertEquals(new Host(origin.getAddress(), 7000), back.getOrigin());
        assertEquals("ks/coll", back.getCollectionID());
        // getCollectionID and getObjectID both return the ID the message was built with.
        assertEquals("ks/coll", back.getObjectID());
        // No readable bytes remain, so the deserializer read exactly what was written.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void deltaMessageRoundTrip() throws Exception {
        DeltaMVRegister reg = new DeltaMVRegister(new ReplicaID(origin));
        // Assigning against the register's own causal context returns a delta holding "v", and
        // that delta is what gets sent.
        DeltaMVRegister delta = reg.assign(new StringType("v"), reg.getCausalContext());
        ByteBuf buf = Unpooled.buffer();
        DeltaMessage.serializer.serialize(new DeltaMessage("ks/coll", delta, 3, origin), buf);
        DeltaMessage back = DeltaMessage.serializer.deserialize(buf);
        assertEquals(3, back.getSeqNumber());
        assertEquals(new Host(origin.getAddress(), 7000), back.getOrigin());
        assertEquals("ks/coll", back.getCollectionID());
        assertEquals("ks/coll", back.getObjectID());
        // The decoded register is cast back and its value set must be exactly {"v"}.
        assertEquals(Set.of(new StringType("v")), ((DeltaMVRegister) back.getDelta()).get());
        // The delta's replica ID must decode to the one built from the origin peer.
        assertEquals(new ReplicaID(origin), back.getDelta().getReplicaID());
        assertEquals(0, buf.readableBytes());
    }
}
