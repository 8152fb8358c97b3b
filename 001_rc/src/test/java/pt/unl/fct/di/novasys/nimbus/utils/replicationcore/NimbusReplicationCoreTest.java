/*
 * Tests handleDeltaPropagation of the replication core base on a DeltaState filled through put.
 * Nothing is sent to a replica whose ack covers every delta. The join skips deltas below the ack
 * and deltas the replica itself sent. When deltas the replica has not acked are no longer
 * buffered, a GetCollectionRequest goes to the store and the replica is recorded in
 * pendingGetCRDTs. Only the last test registers and starts both protocols in Babel, so that the
 * request can be delivered to Store.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetAddress;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages.DeltaMessage;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.utils.DeltaState;
import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConstants;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.GetCollectionRequest;

class NimbusReplicationCoreTest {

    /**
     * The collection ID used both to tag the buffered deltas and as the propagation target.
     */
    static final NimbusID COLLECTION = new NimbusID("ks", "coll");

    /** A core with nothing of its own, so its propagation step can be called directly. */
    static class Core extends NimbusReplicationCore {
        Core() {
            // The core's own replica is on port 7001, which is why built messages carry peer 7001
            // as origin.
            super("core", peer(7001));
        }

        @Override
        public void init(Properties props) {
        }
    }

    /** Stands for the store: keeps the full-collection request it is sent. */
    static class Store extends GenericProtocol {
        /**
         * The future lets the test wait for the request, which arrives through Babel's delivery
         * rather than inside the call.
         */
        final CompletableFuture<GetCollectionRequest> asked = new CompletableFuture<>();

        Store() throws HandlerRegistrationException {
            super("store", NimbusConstants.NIMBUS_PROTO_ID);
            // Registered under NIMBUS_PROTO_ID, the ID the core sends its collection request to,
            // so the request lands in this handler.
            registerRequestHandler(GetCollectionRequest.REQUEST_ID, (GetCollectionRequest r, short from) -> asked.complete(r));
        }

        @Override
        public void init(Properties props) {
        }
    }

    static Peer peer(int port) {
        return new Peer(InetAddress.getLoopbackAddress(), port);
    }

    final Core core = new Core();
    final Peer replica = peer(7002), other = peer(7003);
    /**
     * A fresh state numbers deltas from 0 in put order.
     */
    final DeltaState state = new DeltaState("coll");

    /** Buffers a delta of the collection that holds the key, as if it came from origin. */
    void put(String key, Peer origin) {
        DeltaOORMap delta = new DeltaOORMap(new ReplicaID(origin));
        delta.put(new CRDTTypeKeyPair(key, CRDTsTypes.DMVREGISTER), new DeltaMVRegister(new ReplicaID(origin)));
        // Each put buffers the delta under the next sequence number and tags it with origin, which
        // is what the join's skip check reads.
        state.putCRDT(COLLECTION, delta, origin);
    }

    @Test
    void sendsNothingToAReplicaThatAckedEverything() {
        put("a", other);
        // One delta is buffered at 0, so the sequence number is 1; the ack of 1 is not below it,
        // so the method returns null.
        state.updateAcks(replica, 1);
        assertNull(core.handleDeltaPropagation(COLLECTION, replica, state));
    }

    @Test
    void joinsTheUnackedDeltasTheReplicaDidNotSend() {
        // Three deltas at 0, 1 and 2 give sequence number 3; with ack 1, tailMap(1) yields 1
        // ("echo") and 2 ("new"), and "echo" is skipped because its origin is the replica.
        put("acked", other);
        put("echo", replica);
        put("new", other);
        state.updateAcks(replica, 1);
        DeltaMessage msg = core.handleDeltaPropagation(COLLECTION, replica, state);
        assertEquals(Set.of(new CRDTTypeKeyPair("new", CRDTsTypes.DMVREGISTER)), ((DeltaOORMap) msg.getDelta()).keySet());
        // The message carries the state's sequence number, 3, and the core's own host as origin.
        assertEquals(List.of(3, peer(7001)), List.of(msg.getSeqNumber(), msg.getOrigin()));
    }

    @Test
    void asksTheStoreForTheCollectionWhenUnackedDeltasWereCollected() throws Exception {
        Store store = new Store();
        Babel babel = new Babel();
        babel.registerProtocol(core);
        babel.registerProtocol(store);
        babel.start(new Properties());
        put("a", other);
        put("b", other);
        put("c", other);
        state.updateAcks(replica, 1);
        // Keys 0 and 1 are removed, leaving only 2, so the lowest buffered number is above ack 1
        // and the full-state path is taken.
        state.getBuffer().headMap(2).clear();   // "b" was collected before the replica acked it
        try {
            assertNull(core.handleDeltaPropagation(COLLECTION, replica, state));
            // Waits up to five seconds for the request to reach Store, then checks that it names
            // the collection.
            assertEquals(COLLECTION, store.asked.get(5, TimeUnit.SECONDS).getNimbusID());
            // The replica is listed exactly once among the hosts waiting for the collection.
            assertEquals(List.of(replica), core.pendingGetCRDTs.get(COLLECTION));
        } finally {
            // Stopping in finally shuts Babel down even when an assertion fails.
            babel.stop();
        }
    }
}
