/*
 * Shared helpers for the serializer tests. roundTrip writes a message into a fresh Netty buffer
 * and reads it back from that same buffer. It checks that the read consumed every written byte and
 * that serializing the copy again gives identical bytes, then returns the copy so the caller can
 * check fields. delta builds a small non-empty collection delta so messages carry real CRDT
 * content.
 */
package pt.unl.di.novasys.babel.nimbus.rc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.network.ISerializer;

/** Helpers for the message serializer tests. */
public final class Wire {

    /**
     * The private constructor keeps the class from being instantiated; it only holds static
     * helpers.
     */
    private Wire() {
    }

    /** Encodes and decodes msg; the copy must use every byte and encode to the same bytes. */
    public static <T> T roundTrip(ISerializer<T> serializer, T msg) throws IOException {
        ByteBuf wire = Unpooled.buffer();
        serializer.serialize(msg, wire);
        // ByteBufUtil.getBytes copies the readable bytes without moving the reader index, so
        // deserialize below still starts at the first written byte.
        byte[] sent = ByteBufUtil.getBytes(wire);
        T copy = serializer.deserialize(wire);
        // No readable bytes left means the deserializer read exactly what the serializer wrote; a
        // field it skipped would leave bytes behind.
        assertEquals(0, wire.readableBytes());
        ByteBuf again = Unpooled.buffer();
        serializer.serialize(copy, again);
        // Comparing encoded bytes checks every field that reaches the wire, including fields the
        // calling test never reads back.
        assertArrayEquals(sent, ByteBufUtil.getBytes(again));
        return copy;
    }

    /** A collection delta holding one register set to "v". */
    public static DeltaOORMap delta(ReplicaID replica) {
        DeltaOORMap map = new DeltaOORMap(replica);
        DeltaMVRegister register = new DeltaMVRegister(replica);
        // The register is assigned against the map's own causal context, so the map entry "x"
        // holds the assign delta with value "v".
        map.put(new CRDTTypeKeyPair("x", CRDTsTypes.DMVREGISTER), register.assign(new StringType("v"), map.getCausalContext()));
        return map;
    }
}
