/*
 * Starts real nodes on loopback addresses, each built by Main.createNode with an extra Probe
 * protocol, and checks end to end that writes made through one node's store reach other nodes
 * under several replication cores. Probe sends requests to its node's store and queues the replies
 * and data notifications, and the tests poll those queues with timeouts. Each test first
 * increments the shared port, and every node of that test listens on it. Some tests build all
 * their nodes before starting any of them, so each node is listening before the others try to
 * connect. Every test stops its nodes in a finally block.
 */
package pt.unl.di.novasys.babel.tardis.usecases.gmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.temp.Trajectory;
import pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.temp.TrajectoryNotification;
import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations.ReplicatedDataTypes;
import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.ObjectDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedCreateStructOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateKeySpaceReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteObjectReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteStatusReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.nimbus.Nimbus;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.Coordinates;

/** Nodes started as Main starts them, with a probe protocol beside the store. */
class MainTest {

    /**
     * Incremented at the start of each test, so the nodes of one test share a port and no two
     * tests in a run use the same one.
     */
    private static int port = 6100;

    /** Talks to the store of its node and keeps what comes back. */
    static class Probe extends GenericProtocol {
        /**
         * Filled on Babel's threads and drained by the test thread, hence blocking queues.
         */
        final BlockingQueue<ProtoReply> replies = new LinkedBlockingQueue<>();
        final BlockingQueue<ObjectDataNotification> data = new LinkedBlockingQueue<>();

        Probe() {
            super("Probe", (short) 2000);
        }

        @Override
        public void init(Properties props) throws pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException {
            // All four reply ids go into the same queue, so callers read replies in arrival order
            // and cast each one to the type they expect.
            for (short id : new short[] { 601, 602, 608, 613 })
                registerReplyHandler(id, (reply, source) -> replies.add(reply));
            // Data notifications from the store are kept for awaitRegister, which is how the tests
            // see remote state arrive.
            subscribeNotification((short) 603, (n, source) -> data.add((ObjectDataNotification) n));
        }

        void send(ProtoRequest request) {
            sendRequest(request, Nimbus.PROTOCOL_ID);
        }

        void raise(ProtoNotification notification) {
            triggerNotification(notification);
        }

        ProtoReply reply() throws InterruptedException {
            // Gives null after ten seconds without a reply, so a missing reply surfaces at the
            // caller as a failed cast or a null dereference.
            return replies.poll(10, TimeUnit.SECONDS);
        }
    }

    static Properties node(String address, String contact, String core, String extra) {
        Properties props = new Properties();
        props.setProperty("address", address);
        props.setProperty("port", String.valueOf(port));
        props.setProperty("membership.contacts", contact == null ? "" : contact + ":" + port);
        props.setProperty("replication.core", core);
        // Set under both core prefixes, because the class named by replication.core reads keys
        // under its own prefix.
        props.setProperty("NimbusReplicationCore.propagateTimeout", "300");
        props.setProperty("ReplicationCore.propagateTimeout", "300");
        // Empty words, as produced when extra is "", are skipped.
        for (String kv : extra.split(" "))
            if (!kv.isEmpty())
                props.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        return props;
    }

    /** Builds a node as Main does, with the probe beside its store, not yet started. */
    static Babel build(Properties props, Probe probe) throws Exception {
        // The probe is registered after the node's own protocols and before start, so it is
        // initialised together with them.
        Babel babel = Main.createNode(props);
        babel.registerProtocol(probe);
        return babel;
    }

    static Babel start(Properties props, Probe probe) throws Exception {
        Babel babel = build(props, probe);
        babel.start(props);
        return babel;
    }

    static String register(DeltaOORMap object, String field) {
        // Looks field up in the map as a multi-value register and prints its values, for example
        // [v] when one value is held.
        return ((DeltaMVRegister) object.get(new CRDTTypeKeyPair(field, CRDTsTypes.DMVREGISTER))).get().toString();
    }

    @ParameterizedTest
    @ValueSource(strings = { "pt.unl.di.novasys.babel.nimbus.rc.entropypush.AntiEntropyPush",
            "pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.AntiEntropyHybrid",
            "pt.unl.di.novasys.babel.rc.eventual.antientropy.NimbusAntiEntropy",
            "pt.unl.di.novasys.babel.rc.eventual.antientropy.DeltaCausalAntiEntropy" })
    void writeOnOneNodeIsMergedOnTheOther(String core) throws Exception {
        port++;
        Probe a = new Probe(), b = new Probe();
        // Each node names the other as its membership contact.
        Babel nodeA = start(node("127.0.0.1", "127.0.0.2", core, ""), a);
        Babel nodeB = start(node("127.0.0.2", "127.0.0.1", core, ""), b);
        try {
            a.send(new CreateKeySpaceRequest("GMV"));
            // Only the keyspace reply is checked. The collection reply is still taken from the
            // queue, so later replies do not shift.
            assertEquals(CommonOperationStatus.OK, ((CreateKeySpaceReply) a.reply()).getStatus());
            a.send(new CreateCollectionRequest("GMV", "C", new Properties()));
            a.reply();
            a.send(new ExecuteRequest("GMV", "C", new ReplicatedCreateStructOperation(CommonOperationType.CREATE_OBJECT, ReplicatedDataTypes.MAP, "o")));
            a.send(new ExecuteRequest("GMV", "C", new ReplicatedCreateStructOperation(CommonOperationType.CREATE_OBJECT, ReplicatedDataTypes.REGISTER, "o/r")));
            a.send(new ExecuteRequest("GMV", "C", "w", new ReplicatedOperation(CommonOperationType.UPDATE, "o/r",
                    ReplicatedStructuresOperations.REGISTER_SET, new StringType("v"))));

            // Watches B's data notifications, so the test passes only once the write made on A has
            // been merged into B's state.
            awaitRegister(b, "[v]");
        } finally {
            nodeA.stop();
            nodeB.stop();
        }
    }

    /** Waits for a data notification whose register r holds the value. */
    static void awaitRegister(Probe probe, String value) throws InterruptedException {
        String seen = null;
        // Polls until a notification shows the value, or until twenty seconds pass with no
        // notification at all. Each new notification restarts that wait. A notification whose map
        // has no r sets seen to null, and polling goes on.
        for (ObjectDataNotification n; !value.equals(seen) && (n = probe.data.poll(20, TimeUnit.SECONDS)) != null;)
            seen = ((DeltaOORMap) n.getResult()).get(new CRDTTypeKeyPair("r", CRDTsTypes.DMVREGISTER)) == null ? null
                    : register((DeltaOORMap) n.getResult(), "r");
        // After a timeout, seen holds the last value observed, or null, and the assertion reports
        // it.
        assertEquals(value, seen);
    }

    static final String PARTIAL = "pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.PartialAntiEntropyPush";
    static final String MOBILITY = "pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.MobilityAwareAntiEntropyPush";

    /** Creates keyspace GMV, collection C, map o and register o/r through the probe's store. */
    static void createRegister(Probe probe) throws InterruptedException {
        probe.send(new CreateKeySpaceRequest("GMV"));
        probe.reply();
        probe.send(new CreateCollectionRequest("GMV", "C", new Properties()));
        probe.reply();
        probe.send(new ExecuteRequest("GMV", "C", new ReplicatedCreateStructOperation(CommonOperationType.CREATE_OBJECT, ReplicatedDataTypes.MAP, "o")));
        probe.send(new ExecuteRequest("GMV", "C", new ReplicatedCreateStructOperation(CommonOperationType.CREATE_OBJECT, ReplicatedDataTypes.REGISTER, "o/r")));
        // One reply for each create operation, so the caller starts with an empty reply queue.
        probe.reply();
        probe.reply();
    }

    static ExecuteRequest write(String value) {
        return new ExecuteRequest("GMV", "C", "w", new ReplicatedOperation(CommonOperationType.UPDATE, "o/r",
                ReplicatedStructuresOperations.REGISTER_SET, new StringType(value)));
    }

    @ParameterizedTest
    @ValueSource(strings = { PARTIAL, MOBILITY })
    void nodeWritesAndReadsACollectionItDoesNotReplicateThroughTheCore(String core) throws Exception {
        port++;
        String replicas = "nimbus.replicas=127.0.0.1:" + port + ",127.0.0.2:" + port + " nimbus.replicas.C=127.0.0.1:" + port;
        Probe a = new Probe(), b = new Probe();
        // Both listen before either starts, so the first connections find their peers up.
        Properties propsA = node("127.0.0.1", "127.0.0.2", core, replicas), propsB = node("127.0.0.2", "127.0.0.1", core, replicas);
        Babel nodeA = build(propsA, a), nodeB = build(propsB, b);
        try {
            nodeA.start(propsA);
            nodeB.start(propsB);
            createRegister(a);
            // B learns the collection from the keyspace's deltas; until then its store does not know it.
            ProtoReply written = null;
            // The first pass always runs. Later passes run only while the last reply was not OK,
            // up to 40 tries 250 ms apart, about ten seconds in all. A null reply stops the loop
            // and then fails at the assertion.
            for (int i = 0; i < 40 && (i == 0 || written != null && ((ExecuteStatusReply) written).getStatus() != CommonOperationStatus.OK); i++) {
                Thread.sleep(250);
                b.send(write("remote"));
                written = b.reply();
            }
            assertEquals(CommonOperationStatus.OK, ((ExecuteStatusReply) written).getStatus());
            // The read is also sent to B's store, although C's replica list names only A.
            b.send(new ExecuteRequest("GMV", "C", "r", new ReplicatedOperation(CommonOperationType.READ, "o", ReplicatedStructuresOperations.MAP_GET)));
            ExecuteObjectReply read = (ExecuteObjectReply) b.reply();
            assertEquals("[remote]", register((DeltaOORMap) read.getResult(), "r"));
        } finally {
            nodeA.stop();
            nodeB.stop();
        }
    }

    @Test
    void partialNodeReconnectsToAReplicaThatRestarted() throws Exception {
        port++;
        // Neither node gets a membership contact, so each knows the other only from
        // nimbus.replicas.
        String replicas = "nimbus.replicas=127.0.0.1:" + port + ",127.0.0.2:" + port;
        Probe a = new Probe(), b = new Probe(), restarted = new Probe();
        Babel nodeA = start(node("127.0.0.1", null, PARTIAL, replicas), a);
        Babel nodeB = start(node("127.0.0.2", null, PARTIAL, replicas), b);
        try {
            createRegister(a);
            a.send(write("first"));
            awaitRegister(b, "[first]");
            // B is stopped, and a second later a new node with a fresh probe takes B's address and
            // port. The second write can reach it only if A connects again.
            nodeB.stop();
            Thread.sleep(1000);
            nodeB = start(node("127.0.0.2", null, PARTIAL, replicas), restarted);
            a.send(write("second"));
            awaitRegister(restarted, "[second]");
        } finally {
            nodeA.stop();
            // After the restart this variable holds the new node, so the restarted node is the one
            // stopped here.
            nodeB.stop();
        }
    }

    @Test
    void partialNodeClosesAnIdleConnection() throws Exception {
        port++;
        String replicas = "nimbus.replicas=127.0.0.1:" + port + ",127.0.0.2:" + port + " NimbusReplicationCore.connectionTimeout=500";
        // The socket listens at B's address and port but never sends anything, so A's pushes are
        // never acknowledged.
        try (ServerSocket replica = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.2"))) {
            Probe a = new Probe();
            Babel nodeA = start(node("127.0.0.1", null, PARTIAL, replicas), a);
            // A pushes its keyspace to the silent replica, which never acks, then gives up the connection.
            createRegister(a);
            try (Socket connection = replica.accept()) {
                connection.setSoTimeout(5000);
                byte[] buffer = new byte[4096];
                long deadline = System.currentTimeMillis() + 5000;
                int read = 0;
                // Reads until end of stream or five seconds. A read blocked past the five-second
                // socket timeout throws rather than returning, and -1 means A closed the
                // connection.
                while (read != -1 && System.currentTimeMillis() < deadline)
                    read = connection.getInputStream().read(buffer);
                assertEquals(-1, read);
            } finally {
                nodeA.stop();
            }
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void mobilityNodeCarriesADeltaToTheNodeItMeets(boolean alreadyInRange) throws Exception {
        port++;
        // B is a replica of the keyspace but not of collection C, which only A and C replicate.
        String replicas = "nimbus.replicas=127.0.0.1:" + port + ",127.0.0.2:" + port + ",127.0.0.3:" + port
                + " nimbus.replicas.C=127.0.0.1:" + port + ",127.0.0.3:" + port;
        Probe a = new Probe(), b = new Probe(), c = new Probe();
        // All three listen before any starts, so the first connections find their peers up.
        Properties[] props = { node("127.0.0.1", "127.0.0.2", MOBILITY, replicas),
                node("127.0.0.2", alreadyInRange ? "127.0.0.1:" + port + ",127.0.0.3" : "127.0.0.1", MOBILITY, replicas),
                node("127.0.0.3", "127.0.0.1", MOBILITY, replicas) };
        Probe[] probes = { a, b, c };
        Babel[] nodes = new Babel[3];
        for (int i = 0; i < 3; i++)
            nodes[i] = build(props[i], probes[i]);
        try {
            for (int i = 0; i < 3; i++)
                nodes[i].start(props[i]);
            // Gives the nodes a second to connect before the trajectories are raised.
            Thread.sleep(1000);
            // A is far away; B and C share a path.
            a.raise(new TrajectoryNotification(path(41.1579, -8.6291)));
            b.raise(new TrajectoryNotification(path(38.7223, -9.1393)));
            c.raise(new TrajectoryNotification(path(38.7223, -9.1393)));
            Thread.sleep(1000);
            createRegister(a);
            a.send(write("carried"));

            if (!alreadyInRange) {
                // poll returns null when nothing arrives within three seconds, which is what is
                // expected before B is told about C.
                assertEquals(null, c.data.poll(3, TimeUnit.SECONDS), "C is reachable only through B, not yet in range");
                // Raised on B, this reports C as up, at C's address and the test's port.
                b.raise(new NeighborUp(new Peer(InetAddress.getByName("127.0.0.3"), port)));
            }
            awaitRegister(c, "[carried]");
        } finally {
            for (Babel node : nodes)
                node.stop();
        }
    }

    @Test
    void mobilityNodeConnectsToANeighbourReportedUpAgainAfterAFailedAttempt() throws Exception {
        port++;
        String replicas = "nimbus.replicas=127.0.0.1:" + port + ",127.0.0.2:" + port;
        Probe a = new Probe(), b = new Probe();
        Babel nodeA = start(node("127.0.0.1", "127.0.0.2", MOBILITY, replicas), a);
        Babel nodeB = null;
        try {
            Thread.sleep(2000); // B is not up yet: A's first attempt fails
            nodeB = start(node("127.0.0.2", null, MOBILITY, replicas), b);
            // Raised only after B has started, so A learns of B again after its first failed
            // attempt.
            a.raise(new NeighborUp(new Peer(InetAddress.getByName("127.0.0.2"), port)));
            createRegister(a);
            a.send(write("late"));
            awaitRegister(b, "[late]");
        } finally {
            nodeA.stop();
            if (nodeB != null)
                nodeB.stop();
        }
    }

    /**
     * Ten points one second apart, starting one second from now and all at the same coordinates,
     * so the node stays in one place for the next ten seconds.
     */
    static List<Trajectory> path(double latitude, double longitude) {
        List<Trajectory> path = new ArrayList<>();
        for (int k = 1; k <= 10; k++)
            path.add(new Trajectory(System.currentTimeMillis() + k * 1000, new Coordinates(latitude, longitude)));
        return path;
    }

    @Test
    void gmvBootstrapNodeWritesEphemeridesAndReadsThemBack() throws Exception {
        port++;
        Probe probe = new Probe();
        // The application keys make this node a bootstrap node for satellite S1, in testing mode
        // with a testing interval of 200.
        Babel node = start(node("127.0.0.1", null, "pt.unl.di.novasys.babel.nimbus.rc.entropypush.AntiEntropyPush",
                "application.bootstrap=true application.satelliteID=S1 application.testing=true application.testingInterval=200"), probe);
        try {
            String elements = "[]";
            long deadline = System.currentTimeMillis() + 30000;
            // Reads map S1 of collection EPHEMERIDES every half second until orbitalElements is no
            // longer "[]" or thirty seconds pass. Replies that are not OK are skipped, and the
            // loop goes on.
            while (elements.equals("[]") && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                probe.send(new ExecuteRequest("GMV", "EPHEMERIDES", "read", new ReplicatedOperation(CommonOperationType.READ,
                        "S1", ReplicatedStructuresOperations.MAP_GET)));
                ExecuteObjectReply reply = (ExecuteObjectReply) probe.reply();
                if (reply.getStatus() == CommonOperationStatus.OK)
                    elements = register((DeltaOORMap) reply.getResult(), "orbitalElements");
            }
            // Nine numbers in [0, 1); one below 0.001 prints as 9.2E-4.
            String number = "(0\\.\\d+|\\d\\.\\d+E-\\d+)";
            // The outer brackets hold the register's values and the inner ones hold a single
            // value. For example "[[0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 9.2E-4]]" matches.
            assertTrue(elements.matches("\\[\\[(" + number + ", ){8}" + number + "\\]\\]"), elements);
        } finally {
            node.stop();
        }
    }
}
