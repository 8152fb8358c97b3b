/*
 * Checks that every partial anti-entropy message survives Wire.roundTrip and reads back through
 * its getters. The messages covered are ack, delta, remote operation, remote operation result,
 * remote state request and remote state result. Fields are gathered into Lists for one assertion
 * per message; CRDTs, including those inside the collections map, are compared by toString.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pt.unl.di.novasys.babel.nimbus.rc.Wire;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

class PartialMessagesTest {

    @Test
    void messagesSurviveTheWire() throws Exception {
        Host host = new Host(InetAddress.getLoopbackAddress(), 7001);
        // The ID is built from a single path string, so equality with getNimbusID checks that the
        // decoded ID matches that form.
        NimbusID id = new NimbusID("ks/coll/obj");
        DeltaOORMap delta = Wire.delta(new ReplicaID(new Peer(host.getAddress(), host.getPort())));

        AckMessage ack = Wire.roundTrip(AckMessage.serializer, new AckMessage(id, 5, host));
        assertEquals(List.of(id, 5, host), List.of(ack.getNimbusID(), ack.getSeqNumber(), ack.getOrigin()));

        DeltaMessage dm = Wire.roundTrip(DeltaMessage.serializer, new DeltaMessage(id, delta, 6, host));
        assertEquals(List.of(id, delta.toString(), 6, host),
                List.of(dm.getNimbusID(), dm.getDelta().toString(), dm.getSeqNumber(), dm.getOrigin()));

        // The operation carries a type, object ID, structure operation and value; getOperation is
        // cast back to ReplicatedOperation below to read each of them.
        RemoteOperationMessage om = Wire.roundTrip(RemoteOperationMessage.serializer, new RemoteOperationMessage(id,
                new ReplicatedOperation(CommonOperationType.UPDATE, "obj", ReplicatedStructuresOperations.REGISTER_SET, new StringType("v"))));
        ReplicatedOperation op = (ReplicatedOperation) om.getOperation();
        // The value is compared with a new StringType("v"), so the decoded value must be equal by
        // content rather than by identity.
        assertEquals(List.of(id, CommonOperationType.UPDATE, "obj", ReplicatedStructuresOperations.REGISTER_SET, new StringType("v")),
                List.of(om.getNimbusID(), op.getOperationType(), op.getObjectID(), op.getStructureOperation(), op.getValue()));

        RemoteOperationResultMessage rm = Wire.roundTrip(RemoteOperationResultMessage.serializer,
                new RemoteOperationResultMessage(id, CommonOperationStatus.ERROR, delta, "done"));
        assertEquals(List.of(id, CommonOperationStatus.ERROR, delta.toString(), "done"),
                List.of(rm.getNimbusID(), rm.getStatus(), rm.getCRDT().toString(), rm.getMessage()));

        // The state request carries only the ID, so its ID is the one field checked.
        assertEquals(id, Wire.roundTrip(RemoteStateMessage.serializer, new RemoteStateMessage(id)).getNimbusID());

        RemoteStateResultMessage sm = Wire.roundTrip(RemoteStateResultMessage.serializer,
                new RemoteStateResultMessage(id, Map.of("coll", delta)));
        // The result map has the single entry "coll", so a one-entry map of its toString is
        // rebuilt from the decoded message and compared.
        assertEquals(List.of(id, Map.of("coll", delta.toString())),
                List.of(sm.getNimbusID(), Map.of("coll", sm.getCollections().get("coll").toString())));
    }
}
