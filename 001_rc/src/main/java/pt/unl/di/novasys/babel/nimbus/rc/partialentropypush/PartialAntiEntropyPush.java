/*
 * Replicates delta-based CRDTs between the replicas of keyspaces and collections, and forwards
 * operations and state reads on units this node does not hold to a node that does. A local update
 * is stored in the collection's delta state with this host as its origin. A periodic timer then
 * pushes deltas to one other replica of the keyspace and to up to fanout random replicas of each
 * collection this node replicates. An incoming delta is queued and delivered to storage. The merge
 * notification takes it back from the queue, stores the merged result when it changed anything,
 * acks the sender and delivers the next queued delta. Acks are recorded per origin in the delta
 * state. Outgoing connections are tracked in connected and closed by a timer once their recorded
 * connection time is older than connectionTimeout.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.timers.ConnectionTimeoutTimer;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.timers.GarbageCollectorTimer;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.timers.PropagateDeltasTimer;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.utils.ConnectedHost;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConstants;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;
import pt.unl.fct.di.novasys.nimbus.utils.core.replies.ExecuteOperationReply;
import pt.unl.fct.di.novasys.nimbus.utils.core.replies.GetReplicationUnitReply;
import pt.unl.fct.di.novasys.nimbus.utils.core.requests.RemoteOperationRequest;
import pt.unl.fct.di.novasys.nimbus.utils.core.requests.RemoteStateRequest;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicasModificationNotification;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicationUnitDownNotification;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicationUnitUpNotification;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.NimbusReplicationCore;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages.AckMessage;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages.DeltaMessage;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages.RemoteOperationMessage;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages.RemoteOperationResultMessage;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages.RemoteStateMessage;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages.RemoteStateResultMessage;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.notifications.DeliverStateNotification;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.notifications.MergeNotification;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies.GetCollectionReply;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies.RemoteOperationReply;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies.RemoteStateReply;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.ExecuteOperationRequest;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.GetReplicationUnitRequest;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.PropagateCRDTRequest;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.utils.DeltaState;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.structures.ReplicationCoreCollection;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.structures.ReplicationCoreKeySpace;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusCRDT;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

/**
 * Anti-Entropy protocol for partial replication systems where,
 * periodically, the deltas are pushed to one replica of the keyspace
 * and to a fanout of randomly selected replicas of each collection
 */
public class PartialAntiEntropyPush extends NimbusReplicationCore {
    /**
     * Protocol name handed to the superclass constructor.
     */
    public final static String PROTOCOL_NAME = "PartialAntiEntropyPush";

    private static final Logger logger = LogManager.getLogger(PartialAntiEntropyPush.class);

    /**
     * Outgoing connections the channel has reported up; connectAndSendMessage checks it before
     * opening a connection, and the connection events and the timeout timer remove entries from
     * it.
     */
    private Set<ConnectedHost> connected;

    /**
     * Period in milliseconds of the garbage collection timer; defaults to 8000.
     */
    private long gcTimeout;

    /**
     * Period in milliseconds of the delta propagation timer; defaults to 4000.
     */
    private long propagateTimeout;

    /**
     * Ack threshold passed to storage.garbageCollectDeltas on every garbage collection run;
     * defaults to 1.
     */
    private int minGCAcks;
    /**
     * Upper bound on how many collection replicas receive deltas per collection in one propagation
     * round; defaults to 3.
     */
    private int fanout;
    /**
     * Serves both as the period of the idle connection check and as the age in milliseconds after
     * which a tracked connection is closed; defaults to 30000.
     */
    private int connectionTimeout;
    /**
     * Channel port of this node; connectAndSendMessage sends to every destination address on this
     * same port.
     */
    private int port;

    /**
     * Reads the configuration, opens the TCP channel and registers every request, reply,
     * notification, timer, message and channel-event handler. The channel port property has no
     * default, so Integer.parseInt throws NumberFormatException when it is missing or not numeric.
     */
    public PartialAntiEntropyPush(Peer myself, Properties properties) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME, myself);
        connected = new HashSet<>();

        connectionTimeout = Integer.parseInt(properties.getProperty("NimbusReplicationCore.connectionTimeout", "30000"));

        minGCAcks = Integer.parseInt(properties.getProperty("NimbusReplicationCore.minGCAcks", "1"));

        fanout = Integer.parseInt(properties.getProperty("NimbusReplicationCore.fanout", "3"));

        gcTimeout = Long.parseLong(properties.getProperty("NimbusReplicationCore.gcTimeout", "8000"));

        propagateTimeout = Long.parseLong(properties.getProperty("NimbusReplicationCore.propagateTimeout", "4000"));

        // With no configured channel address, the channel binds to the peer's own address.
        String address = properties.getProperty("NimbusReplicationCore.channel.address");

        if (address == null)
            address = myself.getAddress().getHostAddress();

        // The same port string is kept as the int field used for all outgoing messages and passed
        // to the channel properties.
        String port = properties.getProperty("NimbusReplicationCore.channel.port");
        this.port = Integer.parseInt(port);
        Properties channelProps = new Properties();
        channelProps.setProperty("address", address);
        channelProps.setProperty("port", port);

        /*---------------------- Open channel ------------------------------- */
        int channelId = createChannel("TCPChannel", channelProps);

        /*---------------------- Register to Requests ------------------------------- */
        registerRequestHandler((short) 449,
                this::uponPropagateCRDTRequest);

        registerRequestHandler((short) 620,
                this::uponRemoteOperationRequest);

        registerRequestHandler((short) 621,
                this::uponRemoteStateRequest);

        /*---------------------- Register Replies ------------------------------- */
        registerReplyHandler((short) 627,
                this::uponGetCollectionReply);

        registerReplyHandler((short) 625,
                this::uponRemoteOperationDeliverReply);

        registerReplyHandler((short) 626,
                this::uponRemoteStateDeliverReply);

        /*---------------------- Register Notifications ------------------------------- */
        subscribeNotification((short) 723,
                this::uponMergeNotification);

        subscribeNotification((short) 652,
                this::uponReplicasModification);

        subscribeNotification((short) 650,
                this::uponReplicaUnitUp);

        subscribeNotification((short) 656,
                this::uponReplicaUnitDown);

        /*---------------------- Register Timer Handlers ------------------------------- */
        registerTimerHandler(PropagateDeltasTimer.TIMER_ID,
                this::uponPropagateDeltasTimer);

        registerTimerHandler(GarbageCollectorTimer.TIMER_ID,
                this::uponGarbageCollectorTimer);

        registerTimerHandler(ConnectionTimeoutTimer.TIMER_ID,
                this::uponConnectionTimeoutTimer);

        /*---------------------- Register Message Serializers ---------------------- */
        registerMessageSerializer(channelId, AckMessage.MSG_CODE, AckMessage.serializer);
        // Each message code needs its serializer registered on the channel before messages with
        // that code can be sent or received there.
        registerMessageSerializer(channelId, DeltaMessage.MSG_CODE, DeltaMessage.serializer);
        registerMessageSerializer(channelId, RemoteOperationMessage.MSG_CODE, RemoteOperationMessage.serializer);
        registerMessageSerializer(channelId, RemoteOperationResultMessage.MSG_CODE, RemoteOperationResultMessage.serializer);
        registerMessageSerializer(channelId, RemoteStateMessage.MSG_CODE, RemoteStateMessage.serializer);
        registerMessageSerializer(channelId, RemoteStateResultMessage.MSG_CODE, RemoteStateResultMessage.serializer);

        /*---------------------- Register Message Handlers -------------------------- */
        registerMessageHandler(channelId, AckMessage.MSG_CODE,
                this::uponAckMessage);

        registerMessageHandler(channelId, DeltaMessage.MSG_CODE,
                this::uponDeltaMessage);

        registerMessageHandler(channelId, RemoteOperationMessage.MSG_CODE,
                this::uponRemoteOperationMessage);

        registerMessageHandler(channelId, RemoteOperationResultMessage.MSG_CODE,
                this::uponRemoteOperationResultMessage);

        registerMessageHandler(channelId, RemoteStateMessage.MSG_CODE,
                this::uponRemoteStateMessage);

        registerMessageHandler(channelId, RemoteStateResultMessage.MSG_CODE,
                this::uponRemoteStateResultMessage);


        /*---------------------- Register Channel Event ------------------------------- */
        registerChannelEventHandler(channelId, (short) 3,
                this::uponOutConnectionDown);

        registerChannelEventHandler(channelId, (short) 4,
                this::uponOutConnectionFailed);

        registerChannelEventHandler(channelId, (short) 5,
                this::uponOutConnectionUp);

    }

    /**
     * The periodic timers first fire after one full period, so no propagation, collection or
     * connection closing happens right at start.
     */
    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // Setup garbage collector periodic timer
        setupPeriodicTimer(new GarbageCollectorTimer(), this.gcTimeout, this.gcTimeout);

        // Setup periodic delta propagation timer
        setupPeriodicTimer(new PropagateDeltasTimer(), this.propagateTimeout, this.propagateTimeout);

        // Setup periodic idle connection check
        setupPeriodicTimer(new ConnectionTimeoutTimer(), this.connectionTimeout, this.connectionTimeout);
    }

    /**
     * Records the acknowledged sequence number of the origin replica
     *
     * @param msg
     * @param sender    - The host that sent the message
     * @param protoID
     * @param channelId
     */
    private void uponAckMessage(AckMessage msg, Host sender, short protoID, int channelId) {
        // The ack is keyed by the origin carried in the message, which uponMergeNotification sets
        // to the acknowledging node's own host, rather than by the network sender.
        int ackSeqNumber = msg.getSeqNumber();
        NimbusID nimbusID = msg.getNimbusID();
        String keySpaceID = nimbusID.getKeySpaceID();
        String collectionID = nimbusID.getCollectionID();

        Host origin = msg.getOrigin();
        logger.debug("ACK: {} {} {}", origin.toString(), ackSeqNumber, nimbusID.toString());

        // Records that origin has merged this collection's deltas up to ackSeqNumber.
        // uponGetCollectionReply compares the recorded value with the current sequence number to
        // skip hosts that are already up to date.
        DeltaState state = storage.getDeltaState(keySpaceID, collectionID);
        state.updateAcks(origin, ackSeqNumber);
    }

	/**
	 * The message is queued before storage is notified, so that uponMergeNotification can recover
	 * its origin and sequence number when the merge result arrives. That handler sends the ack and
	 * delivers the next queued delta.
	 */
	private void uponDeltaMessage(DeltaMessage msg, Host sender, short protoID, int channelId) {
        logger.debug("Remote delta message message on {}", msg.getNimbusID());

        NimbusID nimbusID = msg.getNimbusID();
        DeltaCausalCRDT delta = msg.getDelta();

        addToQueue(nimbusID, msg);

        logger.debug("Sending state notification to storage layer with {} {} from {} with ctx {}", nimbusID, msg.getSeqNumber(), msg.getOrigin().toString(),
                delta.getCausalContext());
        triggerNotification(new DeliverStateNotification(nimbusID.toString(), delta));
    }

    /**
     * Runs on the replica that received a forwarded operation. The requesting host is recorded
     * under the unit id so that uponRemoteOperationDeliverReply can send the result back, and the
     * operation is then executed through the Nimbus protocol.
     */
    private void uponRemoteOperationMessage(RemoteOperationMessage msg, Host sender, short protoID, int channelId) {
        ExecuteOperationRequest request = new ExecuteOperationRequest(msg.getNimbusID(), msg.getOperation());
        logger.debug("Remote operation message on {} and {}", request.getNimbusID(), msg.getOperation());

        pendingRemoteOps.put(msg.getNimbusID(), sender);

        sendRequest(request, NimbusConstants.NIMBUS_PROTO_ID);
    }

    /**
     * Runs on the node that forwarded the operation in uponRemoteOperationRequest. The remote
     * result is turned into a reply to the Nimbus protocol.
     */
    private void uponRemoteOperationResultMessage(RemoteOperationResultMessage msg, Host sender, short protoID,
            int channelId) {
        RemoteOperationReply reply = new RemoteOperationReply(msg.getNimbusID(), msg.getStatus(), msg.getCRDT(),
                msg.getMessage());
        sendReply(reply, NimbusConstants.NIMBUS_PROTO_ID);
    }

    /**
     * Same pattern as remote operations: the requester is recorded so that
     * uponRemoteStateDeliverReply can route the replication unit back to it.
     */
    private void uponRemoteStateMessage(RemoteStateMessage msg, Host sender, short protoID, int channelId) {
        logger.debug("Remote state message on {}", msg.getNimbusID());

        GetReplicationUnitRequest request = new GetReplicationUnitRequest(msg.getNimbusID());

        pendingRemoteOps.put(msg.getNimbusID(), sender);

        sendRequest(request, NimbusConstants.NIMBUS_PROTO_ID);
    }

    /**
     * The state fetched from the remote replica is handed to the Nimbus protocol as a reply.
     */
    private void uponRemoteStateResultMessage(RemoteStateResultMessage msg, Host sender, short protoID, int channelId) {
        RemoteStateReply reply = new RemoteStateReply(msg.getNimbusID(), msg.getCollections());
        sendReply(reply, NimbusConstants.NIMBUS_PROTO_ID);
    }

    /**
     * Local update path. The CRDT is only stored here with this host as origin, and nothing is
     * sent. Neighbours receive it on a later propagation timer tick.
     */
    void uponPropagateCRDTRequest(PropagateCRDTRequest request, short protoID) {
        // Put CRDT in local storage with new sequence number, which increases internal seqno
        NimbusID nimbusID = new NimbusID(request.getObjectID());
        String keySpaceID = nimbusID.getKeySpaceID();
        String collectionID = nimbusID.getCollectionID();

        // Only delta-flavoured CRDTs are accepted, because the delta state stores them cast to
        // DeltaCausalCRDT. Any other flavour is logged and dropped.
        if (request.getNimbusCRDT().getCRDT().getType().getFlavor() != CRDTsTypes.FLAVOR.DELTA) {
            logger.error("CRDT passed to replication core is not delta-based!");
            return;
        }
        NimbusCRDT nimbusCRDT = request.getNimbusCRDT();

        // Get delta propagation state
        DeltaState crdtState = storage.getDeltaState(keySpaceID, collectionID);

        // Store delta and update local seq number
        crdtState.putCRDT(nimbusID, (DeltaCausalCRDT) nimbusCRDT.getCRDT(), myself.getHost());
        // putCRDT is expected to have advanced the sequence number, and this log shows the new
        // value.
        logger.debug("CRDT {} {}", nimbusID, crdtState.getSeqNumber());
    }

    /**
     * Forwards an operation on a collection this node does not hold to the single replica storage
     * returns for it. If no replica is known, the request is dropped and no reply is sent.
     */
    void uponRemoteOperationRequest(RemoteOperationRequest request, short protoID) {
        logger.debug("Remote operation request on {}", request.getNimbusID());

        RemoteOperationMessage msg = new RemoteOperationMessage(request.getNimbusID(), request.getOperation());

        // get a replica to forward the operation to
        ReplicaID replica = storage.getReplicaFrom(
                msg.getNimbusID().getKeySpaceID(),
                msg.getNimbusID().getCollectionID());

        if (replica == null)
            return;

        // send the message through the network
        logger.debug("Remote operation request on {} to {}", request.getNimbusID(), replica.toString());
        connectAndSendMessage(msg, replica.getHost());
    }

    /**
     * Asks one known replica for the state of a keyspace or of a collection. If none is known, the
     * request ends here with no reply.
     */
    void uponRemoteStateRequest(RemoteStateRequest request, short protoID) {
        logger.debug("Remote status request on {}", request.getNimbusID());

        NimbusID nimbusID = request.getNimbusID();
        RemoteStateMessage msg = new RemoteStateMessage(nimbusID);

        // get a replica to ask for the state
        ReplicaID replica = null;
        // A keyspace-level id asks any replica of the keyspace; a collection id asks a replica of
        // that collection.
        if (nimbusID.isKeySpaceID())
            replica = storage.getReplicaFrom(nimbusID.getKeySpaceID());
        else
            replica = storage.getReplicaFrom(nimbusID.getKeySpaceID(), nimbusID.getCollectionID());

        if (replica == null)
            return;

        // send the message through the network
        logger.debug("Remote status request on {} to {}", request.getNimbusID(), replica);
        connectAndSendMessage(msg, replica.getHost());
    }

    /**
     * After storage layer reply with the full crdt state, the replication core
     * layer must send the state to all previously divergent replicas
     */
    void uponGetCollectionReply(GetCollectionReply reply, short protoID) {
        NimbusID nimbusID = new NimbusID(reply.getObjectID());
        String keySpaceID = nimbusID.getKeySpaceID();
        String collectionID = nimbusID.getCollectionID();

        // The pending host list is cleared here so those hosts are not served by a later reply for
        // the same id.
        if (reply.getCollection() == null) {
            // collection didn't exist on this replica
            logger.debug("Collection didn't exist in upper layer!");
            pendingGetCRDTs.remove(nimbusID);
            return;
        }

        if (reply.getCollection().getDelta().getType().getFlavor() != CRDTsTypes.FLAVOR.DELTA) {
            logger.error("Didn't receive delta-based crdt!");
            return;
        }

        NimbusDelta nimbusCRDT = reply.getCollection();

        logger.debug("Got FULL STATE reply from {}", nimbusID);

        // Removing the list means each batch of waiting hosts is served at most once. A null list
        // means no host was waiting.
        List<Host> pendingBuffer = pendingGetCRDTs.remove(nimbusID);

        if (pendingBuffer == null)
            return;

        DeltaState state = storage.getDeltaState(keySpaceID, collectionID);

        // Each waiting host gets the full collection state only if its recorded ack is below the
        // current sequence number. For example, with sequence number 7, a host that acked 5 is
        // sent the state and a host that acked 7 is skipped.
        for (Host host : pendingBuffer) {
            Integer lastAckHost = state.getACK(host);

            logger.debug("{} {} {}", host.toString(), lastAckHost, state.getSeqNumber());
            // Avoid sending unnecessary messages
            if (lastAckHost < state.getSeqNumber()) {
                logger.debug("Sending full CRDT {} with context {} to {}", nimbusID,
                        nimbusCRDT.getDelta().getCausalContext().toString(), host);

                // The full state is tagged with the current sequence number, so the receiver's ack
                // brings its recorded value up to date.
                DeltaMessage msg = new DeltaMessage(nimbusID, nimbusCRDT.getDelta(), state.getSeqNumber(), myself.getHost());
                connectAndSendMessage(msg, host);
            }
        }
    }

    /**
     * Sends the execution result back to the host recorded in uponRemoteOperationMessage. If no
     * host is recorded for the id, the reply is dropped.
     */
    void uponRemoteOperationDeliverReply(ExecuteOperationReply reply, short protoID) {
        NimbusID nimbusID = reply.getNimbusID();
        CommonOperationStatus status = reply.getStatus();
        DeltaCausalCRDT crdt = reply.getCRDT();
        String message = reply.getMessage();

        Host sender = pendingRemoteOps.remove(nimbusID);
        if (sender == null)
            return;

        logger.debug("Sending remote operation reply {} {} {} {}", reply.getNimbusID(), status,
                reply.getCRDT(), message);

        RemoteOperationResultMessage msg = new RemoteOperationResultMessage(nimbusID, status, crdt,
                message);
        connectAndSendMessage(msg, sender);
    }

    /**
     * Sends the fetched replication unit back to the host recorded in uponRemoteStateMessage, or
     * drops it when no host is recorded for the id.
     */
    void uponRemoteStateDeliverReply(GetReplicationUnitReply reply, short protoID) {
        logger.debug("Get replication unit reply on {} with collections {}", reply.getNimbusID(),
                reply.getCollections().keySet());

        NimbusID nimbusID = reply.getNimbusID();
        Map<String, DeltaOORMap> collections = reply.getCollections();

        Host sender = pendingRemoteOps.remove(nimbusID);
        if (sender == null)
            return;

        RemoteStateResultMessage msg = new RemoteStateResultMessage(nimbusID, collections);
        connectAndSendMessage(msg, sender);
    }

    /**
     * This timer goes through the keyspace to propagate the deltas. It propagates to the keyspace
     * and then to a fixed number of randomly selected replicas of the collection
     * 
     * @param timer   timer prototype
     * @param timerID unique timer id
     */
    private void uponPropagateDeltasTimer(PropagateDeltasTimer timer, long timerID) {
        // Each tick walks every keyspace and collection known to storage and sends at most one
        // delta message per chosen target.
        Map<String, ReplicationCoreKeySpace> keySpaces = storage.getKeySpaces();

        // Iterate through keyspaces
        for (Map.Entry<String, ReplicationCoreKeySpace> keySpacePair : keySpaces.entrySet()) {
            String keySpaceID = keySpacePair.getKey();
            // A keyspace target is chosen only when this node replicates the keyspace.
            // randomExcept picks one keyspace replica other than myself, and that same target
            // receives the deltas of every collection of the keyspace this round.
            ReplicationCoreKeySpace keySpace = keySpacePair.getValue();

            // Select a single replica of the keyspace
            ReplicaID keySpaceDestination = keySpace.isReplica(myself)
                    ? NimbusUtils.randomExcept(keySpace.getReplicas(), myself)
                    : null;

            logger.debug("Propagating keySpace {} deltas to {}", keySpaceID, keySpaceDestination);

            // Every collection in the keyspace is sent to the keyspace target, including
            // collections this node does not replicate.
            for (Map.Entry<String, ReplicationCoreCollection> collectionPair : keySpace.getCollections().entrySet()) {
                String collectionID = collectionPair.getKey();
                NimbusID nimbusCollectionID = new NimbusID(keySpaceID, collectionID);
                ReplicationCoreCollection collection = collectionPair.getValue();

                // Forward the deltas of the collection to the keyspace
                if (keySpaceDestination != null) {
                    // handleDeltaPropagation builds the message for a given target from the
                    // collection's delta state. The same helper is used for the keyspace target
                    // and for each collection target.
                    DeltaMessage msg = handleDeltaPropagation(nimbusCollectionID, keySpaceDestination.getHost(),
                            collection.getDeltaState());
                    if (msg != null) {
                        connectAndSendMessage(msg, keySpaceDestination.getHost());                        
                    }
                }

                // Only replicas of the collection propagate to the collection's replicas
                if (!collection.isReplica(myself)) {
                    // A node that only holds the collection through the keyspace stops here, after
                    // the keyspace push.
                    continue;
                }

                // Propagate to replicas of the collection
                List<ReplicaID> validTargets = new ArrayList<>(collection.getReplicas().size());
                validTargets.addAll(collection.getReplicas());
                // Remove from targets replicas that already received it
                validTargets.remove(keySpaceDestination);
                // Excluding the keyspace target keeps it from receiving the same collection twice
                // in one round. Removing a null target when there is none is harmless for a list.
                validTargets.remove(myself);

                logger.debug("Propagating collection {} deltas to {}", nimbusCollectionID, validTargets);

                // Sends to at most fanout targets, and fewer when the list is shorter. For
                // example, with 5 candidates and fanout 3, three random candidates are picked;
                // with 2 candidates, only 2 are picked and the loop stops when the list is empty.
                for (int i = 0; i < fanout && !validTargets.isEmpty(); i++) {
                    ReplicaID collectionDestination = NimbusUtils.randomAndRemove(validTargets);
                    DeltaMessage msg = handleDeltaPropagation(nimbusCollectionID, collectionDestination.getHost(),
                            collection.getDeltaState());
                    // Send to destination or still null in case there are no new deltas
                    if (msg != null) {
                        connectAndSendMessage(msg, collectionDestination.getHost());
                    }
                }
            }
        }
    }

    /**
     * Calls the garbage collector with the minimum number of acks
     * <code>this.minGCAcks</code>
     * 
     * @param timer   timer prototype
     * @param timerID unique timer id
     */
    private void uponGarbageCollectorTimer(GarbageCollectorTimer timer, long timerID) {
        // Storage discards deltas according to the collected acks and this threshold.
        storage.garbageCollectDeltas(minGCAcks);
    }

    /**
     * Checks for which hosts the last contact time has exceeded the timeout time and closes the connection
     * @param timer
     * @param timerID
     */
    private void uponConnectionTimeoutTimer(ConnectionTimeoutTimer timer, long timerID) {
        // The iterator's own remove is used so that entries can be dropped while iterating the
        // set.
        Iterator<ConnectedHost> it = connected.iterator();
        while(it.hasNext()) {
            ConnectedHost connectedHost = it.next();
            // For example, with a connection time of 10000 and a timeout of 30000, the connection
            // is closed on the first check after time 40000. Only connections reported up by the
            // channel are checked.
            if (connectedHost.getLastConnectionTime() + connectionTimeout < System.currentTimeMillis()) {
                it.remove();
                closeConnection(connectedHost.getHost());
            }
        }
    }

    /**
     * Handles replica changes on some replication unit
     *
     * @param notification - Modification notification
     */
    private void uponReplicasModification(ReplicasModificationNotification notification, short protoID) {
        // The notification's replica set replaces the stored one, for the keyspace or for a single
        // collection.
        String keySpaceID = notification.getKeySpaceID();
        Set<ReplicaID> replicas = notification.getReplicas();

        logger.debug("Replica unit modification {} {} {}", keySpaceID, notification.getCollectionID(), replicas);

        if (notification.isReplicatingKeySpace())
            storage.replaceReplicas(keySpaceID, replicas);
        else {
            String collectionID = notification.getCollectionID();
            storage.replaceReplicas(keySpaceID, collectionID, replicas);
        }
    }

    /**
     * Handles replica changes on some replication unit
     *
     * @param notification - Replica unit up notification
     */
    private void uponReplicaUnitUp(ReplicationUnitUpNotification notification, short protoID) {
        // New replicas are added to the existing set rather than replacing it.
        String keySpaceID = notification.getKeySpaceID();
        Set<ReplicaID> newReplicas = notification.getReplicas();

        logger.debug("Replica unit up {} {} {}", keySpaceID, notification.getCollectionID(), newReplicas);

        if (notification.isReplicatingKeyspace()) {
            storage.addReplicas(keySpaceID, newReplicas);
        } else {
            String collectionID = notification.getCollectionID();
            storage.addReplicas(keySpaceID, collectionID, newReplicas);
        }
    }

    /**
     * Handles replica changes on some replication unit
     *
     * @param notification - Replica unit down notification
     */
    private void uponReplicaUnitDown(ReplicationUnitDownNotification notification, short protoID) {
        // Losing a replication unit removes all of this node's stored state for that keyspace or
        // collection.
        String keySpaceID = notification.getKeySpaceID();

        logger.debug("Replica unit down {} {} {}", keySpaceID, notification.getCollectionID());

        if (notification.isReplicatingKeyspace())
            storage.removeKeySpace(keySpaceID);
        else {
            String collectionID = notification.getCollectionID();
            storage.removeCollection(keySpaceID, collectionID);
        }
    }

    /**
     * Finishes the delivery started in uponDeltaMessage. The queued message supplies the origin
     * and sequence number. When the merge changed local state, the merged result is stored with
     * the message's origin. An ack is sent whether or not anything changed, and then the next
     * queued delta for the same id is delivered.
     */
    private void uponMergeNotification(MergeNotification merge, short protoID) {
        NimbusID nimbusID = new NimbusID(merge.getObjectID());
        String keySpaceID = nimbusID.getKeySpaceID();
        String collectionID = nimbusID.getCollectionID();

        boolean changed = merge.isMerged();
        NimbusDelta delta = merge.getResultingMerge();

        DeltaMessage mergedMsg = removeFromQueue(nimbusID);
        logger.debug("RECEIVED MergeNotification on {} with delta {}. Changes: {}", nimbusID, mergedMsg, changed);

        // A merge with no queued message for this id sends no ack and delivers nothing further.
        if (mergedMsg == null)
            return;

        int seqNumber = mergedMsg.getSeqNumber();

        if (changed) {
            // Get delta propagation state
            DeltaState crdtState = storage.getDeltaState(keySpaceID, collectionID);

            // Update CRDT in local storage
            crdtState.putCRDT(nimbusID, delta.getDelta(), mergedMsg.getOrigin());
        }

        // send back ack
        logger.debug("Sending ACKMessage to {} from {}", mergedMsg.getOrigin(), nimbusID.toString());
        // The ack carries the merged message's sequence number and this node's host as origin,
        // which the receiving uponAckMessage uses as the key.
        AckMessage ack = new AckMessage(nimbusID, seqNumber, myself.getHost());
        connectAndSendMessage(ack, mergedMsg.getOrigin());

        // merge the next delta, if any
        DeltaMessage toMergeMsg = pollFromQueue(nimbusID);
        // Only one delivery is started per merge notification, so queued deltas for an id move to
        // storage one after another.
        if (toMergeMsg != null) {
            triggerNotification(new DeliverStateNotification(nimbusID.toString(), toMergeMsg.getDelta()));
        }
    }

    /* ---------------------- TCPChannel events ------------------------------- */

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host {} is down, cause: {}", h, event.getCause());
        // Stops tracking the host, so the next send to it opens a new connection, and closes the
        // channel side as well.
        connected.remove(new ConnectedHost(h));
        closeConnection(h);
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());
        // A failed attempt only drops tracking, so the next send to that host tries to open the
        // connection again.
        connected.remove(new ConnectedHost(h));
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);
        // The tracked entry is created when the channel reports the connection up, and the timeout
        // timer compares against its recorded time.
        ConnectedHost connectedHost = new ConnectedHost(h);
        connected.add(connectedHost);
    }

    /**
     * Connects to the destination if not already connected and sends the message
     *
     * @param msg         message to send
     * @param destination destination of the message
     */
    private void connectAndSendMessage(ProtoMessage msg, Host destination) {
        // The destination's port is replaced with this node's channel port, so every peer is
        // assumed to listen on the same port.
        Host temp = new Host(destination.getAddress(), port);
        ConnectedHost connectedHost = new ConnectedHost(temp);
        // A connection is opened only when the host is not already tracked as connected. The
        // message is sent right after, in either case.
        if (!connected.contains(connectedHost))
            openConnection(temp);

        logger.debug("Sending message to {} with {}", temp, msg);
        sendMessage(msg, temp);
    }
}
