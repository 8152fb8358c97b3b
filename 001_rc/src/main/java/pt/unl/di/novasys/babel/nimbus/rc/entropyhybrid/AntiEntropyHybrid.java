/*
 * Replicates delta-based CRDT state between neighbours, grouped by collection. Local updates from
 * PropagateStateRequest and changed remote merges are stored per collection in a DeltaState, keyed
 * by sequence number and tracking per-host acks. A periodic timer picks up to fanout random
 * connected neighbours. For each collection it either batches the deltas that host has not
 * acknowledged or, if those deltas were already pruned, asks the upper layer for full state. A
 * delta batch is sent only after its version vector goes out and the receiver answers, matched by
 * a random message id, that it has changes. Incoming deltas are merged one at a time per
 * collection, with later ones queued, and each completed merge is acked to its origin so a
 * garbage-collection timer can prune old deltas.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.messages.AckMessage;
import pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.messages.DeltaMessage;
import pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.messages.VersionVectorChangesMessage;
import pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.messages.VersionVectorMessage;
import pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.timers.GarbageCollectorTimer;
import pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.timers.PropagateDeltasTimer;
import pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.utils.DeltaBuffer;
import pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.utils.DeltaState;
import pt.unl.di.novasys.babel.rc.commons.notifications.state.DeliverStateNotification;
import pt.unl.di.novasys.babel.rc.commons.notifications.state.DeliverVersionVectorNotification;
import pt.unl.di.novasys.babel.rc.commons.notifications.state.StateMergeNotification;
import pt.unl.di.novasys.babel.rc.commons.notifications.state.VersionVectorChangesNotification;
import pt.unl.di.novasys.babel.rc.commons.replies.state.replies.ReturnStateReply;
import pt.unl.di.novasys.babel.rc.commons.requests.state.requests.GetStateRequest;
import pt.unl.di.novasys.babel.rc.commons.requests.state.requests.PropagateStateRequest;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConstants;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.NimbusReplicationCore;

public class AntiEntropyHybrid extends NimbusReplicationCore {

    public static final String PROTOCOL_NAME = "AntiEntropyHybrid";

    private static final Logger logger = LogManager.getLogger(AntiEntropyHybrid.class);

    /**
     * Per-collection replication state, keyed by full collection ID and created lazily. It holds
     * the buffered deltas by sequence number, the last ack per host and the current sequence
     * number.
     */
    private Map<String, DeltaState> buffer;

    private Map<String, List<Host>> pendingGetCRDTs; //Hosts waiting for the full state of a collection

    /**
     * Incoming version vector messages keyed by message id, kept until the upper layer answers
     * with a VersionVectorChangesNotification carrying the same id.
     */
    private Map<String, VersionVectorMessage> mergingVersionVectors;
    /**
     * The single DeltaMessage per collection whose merge the upper layer has not yet confirmed.
     * Its presence makes uponDeltaMessage queue further deltas for that collection.
     */
    private Map<String, DeltaMessage> mergingMessages;
    /**
     * FIFO backlog of deltas that arrived during an in-flight merge. The entry is dropped once a
     * merge completes and finds the queue empty.
     */
    private Map<String, Queue<DeltaMessage>> queueMessages;

    /**
     * Also used to build neighbour Hosts from membership peers, so every neighbour is contacted on
     * this node's own port.
     */
    private final int networkPort;

    private int channelId;
    private final Peer myself;

    private Set<Host> pending = new TreeSet<>(); //Set of pending-connection, but active neighbours
    /**
     * Hosts whose outgoing connection is up. Only these are picked by the propagation timer, and a
     * host moves here from pending in uponOutConnectionUp.
     */
    private Set<Host> connectedNeighbors = new TreeSet<>();

    private long gcTimeout; //Time to perform garbage collection
    private long propagateTimeout; //Time to propagate deltas
    /**
     * Number of hosts that must sit at the lowest ack before pruning. It is capped at the current
     * neighbour count when used.
     */
    private int minGCAcks;

    private int fanout; //Number of neighbours deltas are propagated to per round
    private Map<String, DeltaMessage> pendingDeltas; //Used to store deltas until the version vector response is received


    /**
     * Reads settings with defaults of minGCAcks 1, fanout 3, gcTimeout 8000 and propagateTimeout
     * 4000. It then creates the TCP channel and registers every handler on it.
     */
    public AntiEntropyHybrid(Peer myself, Properties properties) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME);

        buffer = new HashMap<>();
        pendingDeltas = new HashMap<>();
        this.pendingGetCRDTs = new HashMap<>();
        this.mergingMessages = new HashMap<>();
        this.mergingVersionVectors = new HashMap<>();
        this.queueMessages = new HashMap<>();

        this.myself = myself;

        //Get some configurations from the Properties object
        minGCAcks = Integer.parseInt(properties.getProperty("NimbusReplicationCore.minGCAcks", "1"));
        fanout = Integer.parseInt(properties.getProperty("NimbusReplicationCore.fanout", "3"));
        gcTimeout = Long.parseLong(properties.getProperty("NimbusReplicationCore.gcTimeout", "8000"));
        propagateTimeout = Long.parseLong(properties.getProperty("NimbusReplicationCore.propagateTimeout", "4000"));

        //Network settings
        String address = properties.getProperty("NimbusReplicationCore.channel.address");
        // Without an explicit address the channel binds to the peer's own address.
        if( address  == null )
            address = myself.getAddress().getHostAddress();
        // If this property is absent, port is null, Integer.parseInt throws NumberFormatException
        // and construction fails.
        String port = properties.getProperty("NimbusReplicationCore.channel.port");
        // The port property has no default and must be set.
        this.networkPort = Integer.parseInt(port);

        Properties channelProps = new Properties();
        channelProps.setProperty("address", address);
        channelProps.setProperty("port", port);
        // The channel must exist before the serializers and message handlers below, which all need
        // its id.
        this.channelId = createChannel("TCPChannel", channelProps);

        //Register request and reply handlers
        registerRequestHandler(PropagateStateRequest.REQUEST_ID, this::uponPropagateCRDTRequest);
        registerReplyHandler(ReturnStateReply.REPLY_ID, this::uponReturnCRDTStateReply);

        //Subscribe to NeighborUp and neighborDown notifications from the membership
        subscribeNotification((short) 401, this::uponNeighborUp);
        subscribeNotification((short) 402, this::uponNeighborDown);

        subscribeNotification(StateMergeNotification.NOTIFICATION_ID, this::uponStateMerge); //This notification is delivered when the CRDT is merged
        // Carries the upper layer's verdict on a received version vector, which is relayed back to
        // the vector's origin.
        subscribeNotification(VersionVectorChangesNotification.NOTIFICATION_ID, this::uponVersionVectorChanges);

        //Register timer handlers
        registerTimerHandler(PropagateDeltasTimer.TIMER_ID, this::uponPropagateDeltasTimer);
        registerTimerHandler(GarbageCollectorTimer.TIMER_ID, this::uponGarbageCollectorTimer);

        //Register message (de)serializers
        registerMessageSerializer(channelId, AckMessage.MSG_CODE, AckMessage.serializer);
        registerMessageSerializer(channelId, DeltaMessage.MSG_CODE, DeltaMessage.serializer);
        registerMessageSerializer(channelId, VersionVectorMessage.MSG_CODE, VersionVectorMessage.serializer);
        registerMessageSerializer(channelId, VersionVectorChangesMessage.MSG_CODE, VersionVectorChangesMessage.serializer);

        //Register message handlers
        registerMessageHandler(channelId, AckMessage.MSG_CODE, this::uponAckMessage);
        registerMessageHandler(channelId, DeltaMessage.MSG_CODE, this::uponDeltaMessage);
        registerMessageHandler(channelId, VersionVectorMessage.MSG_CODE, this::uponVersionVectorMessage);
        registerMessageHandler(channelId, VersionVectorChangesMessage.MSG_CODE, this::uponVersionVectorChangesMessage);

        //Register Channel Events
        registerChannelEventHandler(channelId, (short) 3, this::uponOutConnectionDown);
        registerChannelEventHandler(channelId, (short) 4, this::uponOutConnectionFailed);
        registerChannelEventHandler(channelId, (short) 5, this::uponOutConnectionUp);
        registerChannelEventHandler(channelId, (short) 2, this::uponInConnectionUp);
        registerChannelEventHandler(channelId, (short) 1, this::uponInConnectionDown);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // Both timers are periodic, and each first fires only after one full period.
        setupPeriodicTimer(new GarbageCollectorTimer(), this.gcTimeout, this.gcTimeout);
        setupPeriodicTimer(new PropagateDeltasTimer(), this.propagateTimeout, this.propagateTimeout);
    }

    /* --------------------------------------------- HANDLE MESSAGES ----------------------------------------------- */

    private void uponAckMessage(AckMessage msg, Host sender, short protoID, int cID) {
        // Acks are recorded against the origin carried in the message, not the transport sender.
        int ackSeqNumber = msg.getSeqNumber();
        String nimbusCollection = msg.getCollectionID();
        Host origin = msg.getOrigin();
        logger.debug("ACK: {} {} {}", origin.toString(), ackSeqNumber, nimbusCollection);
        DeltaState state = buffer.get(nimbusCollection);
        // Acks for collections that have no DeltaState here are dropped.
        if (state == null) {
            logger.debug("ACK for unknown collection {} from {}", nimbusCollection, sender);
            return;
        }
        // The stored ack drives both propagation (getACK) and garbage collection (minAck,
        // hostsWithAck).
        state.updateAcks(origin, ackSeqNumber);
    }

    /**
     * Receiver side of the handshake: the message is parked by id so the upper layer's answer can
     * be routed back to its origin.
     */
    private void uponVersionVectorMessage(VersionVectorMessage msg, Host sender, short protoID, int cID) {
        this.mergingVersionVectors.put(msg.getMID(), msg);
        triggerNotification(new DeliverVersionVectorNotification(msg.getCollectionID(), msg.getVersionVector(), msg.getMID()));
    }

    /**
     * Sender side of the handshake: mid matches the entry stored in pendingDeltas by
     * handleDeltaPropagation.
     */
    private void uponVersionVectorChangesMessage(VersionVectorChangesMessage msg, Host sender, short protoID, int cID) {
        String mid = msg.getMID();
        boolean changes = msg.getChanges();

        //The pending delta is only sent if the receiver reported changes
        DeltaMessage delta = pendingDeltas.remove(mid);
        // The parked batch is removed whether or not it is sent. After a "no changes" answer the
        // deltas stay buffered and unacked, so a later round rebuilds them.
        if(delta != null && changes)
            sendMessage(delta, delta.getDestination());
    }

    /**
     * Deltas for a collection are handed to the upper layer one at a time, in arrival order.
     */
    private void uponDeltaMessage(DeltaMessage msg, Host sender, short protoID, int cID) {
        String nimbusCollection = msg.getCollectionID();
        DeltaCausalCRDT delta = msg.getDelta();

        //We should only have a single message per collection
        if( this.mergingMessages.containsKey(nimbusCollection) ) {
            //We have a message for a given object, it means that
            //  the respective callback was not yet called.
            //  these messages are stored until we receive the respective callback.

            logger.debug("Merge is already happening, putting in queue with {} {} from {}", nimbusCollection, msg.getSeqNumber(), msg.getOrigin().toString());
            // The queue is created on first use, so its absence means no backlog.
            Queue<DeltaMessage> queue = this.queueMessages.get(nimbusCollection);
            if( queue == null ) {
                queue = new LinkedList<>();
                this.queueMessages.put(nimbusCollection, queue);
            }

            queue.add(msg);
            return;
        } else {
            // Recording the in-flight message lets uponStateMerge find its sequence number and
            // origin for the ack.
            this.mergingMessages.put(nimbusCollection, msg);
            logger.debug("Sending state notification to storage layer with {} {} from {}", nimbusCollection, msg.getSeqNumber(), msg.getOrigin().toString());
            triggerNotification(new DeliverStateNotification(nimbusCollection, delta));
        }
    }

    /*------------------------------------- UPPER LAYER - crdt REQUESTS RELATED - ------------------------------------*/

    //CRDT propagation request
    void uponPropagateCRDTRequest(PropagateStateRequest request, short protocol) {
        // The buffer is keyed by full collection ID, so every object of a collection shares one
        // DeltaState and one sequence numbering.
        NimbusID nimbusID = new NimbusID(request.getObjectID());
        String nimbusCollection = nimbusID.getFullCollectionID();

        // Only delta-flavoured CRDTs can be cast to DeltaCausalCRDT below; others are rejected
        // with an error log.
        if (request.getCrdt().getType().getFlavor() != CRDTsTypes.FLAVOR.DELTA) {
            logger.error("CRDT passed to replication core is not delta-based!");
            return;
        }
        DeltaCausalCRDT crdt = (DeltaCausalCRDT) request.getCrdt();

        logger.debug("{} {} {} {}", request.getObjectID(), nimbusID, nimbusCollection, crdt);
        DeltaState crdtState = this.buffer.get(nimbusCollection);
        if(crdtState == null) {
            crdtState = new DeltaState(nimbusCollection);
            buffer.put(nimbusCollection, crdtState);
        }

        // Local updates are recorded with this node as their origin.
        crdtState.putCRDT(nimbusID, crdt, this.myself);
    }

    //FULL CRDT state reply. this one is triggered whenever we are unable to send deltas to a neighbour
    void uponReturnCRDTStateReply(ReturnStateReply reply, short protoID) {
        // Answers the GetStateRequest issued in handleDeltaPropagation for hosts whose needed
        // deltas were already pruned.
        NimbusID nimbusID = new NimbusID(reply.getObjectID());
        String nimbusCollection = nimbusID.getFullCollectionID();

        // A null CRDT means the upper layer has no such collection, so all hosts waiting on it are
        // forgotten.
        if(reply.getCRDT() == null) {
            //Collection didn't exist in upper layer. Clear pending requests
            logger.debug("Collection didn't exist in upper layer!");
            this.pendingGetCRDTs.remove(nimbusCollection);
            return;
        }

        if (reply.getCRDT().getType().getFlavor() != CRDTsTypes.FLAVOR.DELTA) {
            logger.error("Didn't receive delta-based crdt!");
            return;
        }

        DeltaCausalCRDT crdt = (DeltaCausalCRDT) reply.getCRDT();
        logger.debug("Got FULL STATE reply from {}", nimbusCollection);
        // Removing the list lets a later round request full state again for hosts still behind.
        List<Host> pendingBuffer = this.pendingGetCRDTs.remove(nimbusCollection);

        if (pendingBuffer == null)
            return;

        DeltaState state = this.buffer.get(nimbusCollection);

        //For each pending host
        for (Host host : pendingBuffer) {
            Integer lastAckHost = state.getACK(host);
            logger.debug("{} {} {}", host.toString(), lastAckHost, state.getSeqNumber());
            // Full state is sent only to hosts still behind. It carries the current sequence
            // number, so the receiver's ack lifts that host straight to it; for example, with ack
            // 3 and sequence 10 the host is acked at 10 afterwards.
            if (lastAckHost < state.getSeqNumber()) {
                logger.debug("Sending full CRDT {} with context {}", nimbusID, crdt.getCausalContext().toString());
                logger.debug("Sending full state message of object {} with FULL STATE to {}", nimbusID, host);
                DeltaMessage msg = new DeltaMessage(nimbusCollection, crdt, state.getSeqNumber(), myself, host);
                sendMessage(msg, host);
            }
        }
    }

    /*----------------------------------------------- TIMERS -----------------------------------------------------*/

    private void uponPropagateDeltasTimer(PropagateDeltasTimer timer, long timerID) {
        // Work on a copy so that removing picked hosts does not touch connectedNeighbors.
        Set<Host> destinations = new HashSet<>();
        destinations.addAll(this.connectedNeighbors);

        // Picks up to fanout distinct hosts, and a null pick ends the whole round. With two
        // neighbours and fanout 3, both are served and the third pick ends the loop.
        for(int i = 0; i < this.fanout; i++) {
            Host host = NimbusUtils.random(destinations);
            if(host == null)
                return;
            
            handleDeltaPropagation(host);
            destinations.remove(host);
        }
    }

    private void uponGarbageCollectorTimer(GarbageCollectorTimer timer, long timerID) {
        // The threshold never exceeds the neighbour count. With no neighbours it is 0, so any
        // state that has an ack is pruned.
        int minFanout = Math.min(this.connectedNeighbors.size(), this.minGCAcks);
        for(DeltaState state : this.buffer.values()) {
            int lowestAck = state.minAck();
            // -1 from minAck is treated as no ack information, and that collection is left
            // untouched.
            if(lowestAck == -1)
                continue;

            //Are we outside of the threshold?
            int hostsWithMinAck = state.hostsWithAck(lowestAck);
            // Entries strictly below the lowest ack are removed, while the entry equal to it is
            // kept. Once pruned, hosts whose ack is below the new oldest entry fall back to full
            // state in handleDeltaPropagation.
            if( hostsWithMinAck >= minFanout) {
                //prune
                state.getBuffer().keySet().removeIf(seqNumber -> seqNumber < lowestAck);
            }
        }
    }

    /* ------------------------------------ MEMBERSHIP AND NEIGHBOR TRACKING --------------------------------------- */

    private void uponNeighborUp(NeighborUp up, short protoID) {
        // The peer's address is combined with this node's port, matching the channel every replica
        // opens.
        Host h = new Host(up.getPeer().getAddress(), this.networkPort);
        logger.info("Got new neighbor: {}", h.toString());

        // Hosts already connected are ignored. A false result from pending.add means an attempt is
        // already under way, so no second connection is opened.
        if (!this.connectedNeighbors.contains(h))
            if (pending.add(h))
                openConnection(h);
    }

    private void uponNeighborDown(NeighborDown down, short protoID) {
        Host h = new Host(down.getPeer().getAddress(), this.networkPort);
        logger.info("Neighbor down: {}", h.toString());

        // A host is closed only if it was tracked in one of the two sets; unknown hosts are
        // ignored.
        if (connectedNeighbors.remove(h))
            closeConnection(h);
        else if (pending.remove(h))
            closeConnection(h);
    }

    /**
     * Replies to the origin of the version vector with the same mid. Notifications whose mid is
     * unknown here send nothing.
     */
    private void uponVersionVectorChanges(VersionVectorChangesNotification changes, short protoID) {
        boolean changed = changes.hasChanges();
        VersionVectorMessage vvMsg = this.mergingVersionVectors.remove(changes.getMid());

        if(vvMsg != null) {
            VersionVectorChangesMessage msg = new VersionVectorChangesMessage(vvMsg.getMID(), changed);
            sendMessage(msg, vvMsg.getOrigin());
        }
    }


    //Notifications of state merges
    private void uponStateMerge(StateMergeNotification merge, short protoID) {
        // Completes the in-flight merge for a collection, then starts the next queued one and acks
        // the finished one.
        NimbusID nimbusID = new NimbusID(merge.getObjectID());
        String nimbusCollection = nimbusID.getFullCollectionID();
        boolean changed = merge.isMerged();
        DeltaMessage msg = this.mergingMessages.remove(nimbusCollection);
        logger.debug("RECEIVED StateMergeNotification on {} with delta {}. Changes: {}", nimbusID, msg, changed);

        // Without an in-flight message there is nothing to dequeue or ack for this collection.
        if(msg == null)
            return;

        DeltaCausalCRDT delta = (DeltaCausalCRDT) merge.getResultingMerge();

        int seqNumber = msg.getSeqNumber();

        // Only merges that changed state on a full object ID are re-buffered. They keep the sender
        // as origin, so handleDeltaPropagation does not echo them back to it.
        if(changed && nimbusID.isFullID()) {
            DeltaState crdtState = this.buffer.get(nimbusCollection);
            if(crdtState == null) {
                crdtState = new DeltaState(nimbusCollection);
                buffer.put(nimbusCollection, crdtState);
            }

            crdtState.putCRDT(nimbusID, delta, msg.getOrigin());
        }

        //Do we have messages for the given collection?
        Queue<DeltaMessage> queue = this.queueMessages.get(nimbusCollection);
        // The next queued delta is delivered before acking the current one, which keeps exactly
        // one merge in flight per collection.
        if(queue != null) {
            if (!queue.isEmpty()) {
                logger.debug("Queue was not empty, sending a state notification: {}", changed);
                DeltaMessage next = queue.remove();
                this.mergingMessages.put(nimbusCollection, next);
                triggerNotification(new DeliverStateNotification(nimbusCollection, next.getDelta()));
            } else {
                logger.debug("Queue is empty, pruning");
                queueMessages.remove(nimbusCollection);
            }
        }

        //After the merge notification is delivered, we may Ack to the sender
        logger.debug("Sending ACKMessage to {} from {}", msg.getOrigin(), nimbusID.toString());
        // The ack is sent even when the merge changed nothing, so the sender still advances this
        // host's ack and can prune.
        AckMessage ack = new AckMessage(nimbusCollection, seqNumber, myself);
        sendMessage(ack, msg.getOrigin());
    }

    /*---------------------------------------- ON CHANNEL EVENTS RELATED ----------------------------------------*/

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        // A lost outgoing connection removes the host from both sets without retrying. It returns
        // only through a later NeighborUp.
        Host h = event.getNode();
        logger.trace("Host {} is down, cause: {}", h, event.getCause());
        if (connectedNeighbors.contains(h) || pending.contains(h)) {
            connectedNeighbors.remove(h);
            pending.remove(h);
            closeConnection(h);
        }
    }

    /**
     * A failed attempt is retried at once by putting the host back in pending and reopening, and
     * this repeats on every failure.
     */
    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());
        if (connectedNeighbors.contains(h) || pending.contains(h)) {
            connectedNeighbors.remove(h);
            pending.add(h);
            openConnection(h);
        }
    }

    /**
     * Only hosts still pending are promoted, so a connection completing after NeighborDown removed
     * the host is not tracked.
     */
    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);
        if (!connectedNeighbors.contains(h) && pending.remove(h)) {
            connectedNeighbors.add(h);
        }
    }

    /**
     * Incoming connections are only logged and play no part in neighbour tracking.
     */
    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        logger.trace("Host (in) {} is up", event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
    }

    /*--------------------------------- REGISTER PENDING REQUESTS & DELTA PROPAGATION ---------------------------------*/

    //register pending crdt requests
    private void addToPendingCRDTRequests(String collectionID, Host peer) {
        // Hosts are not de-duplicated. A host queued in two rounds before the reply appears twice
        // and may be sent full state twice.
        List<Host> pendingPeers = this.pendingGetCRDTs.get(collectionID);
        if (pendingPeers == null) {
            pendingPeers = new LinkedList<>();
            this.pendingGetCRDTs.put(collectionID, pendingPeers);
        }

        pendingPeers.add(peer);
    }

    /**
     * For each collection, decides between sending a delta batch and requesting full state, judged
     * by this host's last ack against the oldest buffered sequence number.
     */
    private void handleDeltaPropagation(Host host) {
        for (Map.Entry<String, DeltaState> pairState : this.buffer.entrySet()) {

            DeltaState state = pairState.getValue();
            // A -1 minimum sends the collection down the full-state branch.
            Integer minSeqNumber = state.getMinBufferSeqNum();
            Integer lastAckHost = state.getACK(host);

            logger.debug("Trying to propagate deltas from {} to {}", pairState.getKey(), host.toString());
            logger.debug("ACK Host: {} {}", minSeqNumber, lastAckHost);
            logger.debug("Seq Number: {}", state.getSeqNumber());

            // Deltas can be used only if nothing the host still needs was pruned. With the buffer
            // holding 4..9, an ack of 6 takes the delta branch, while an ack of 2 requests full
            // state because 2..3 are gone.
            if (minSeqNumber != -1 && minSeqNumber <= lastAckHost) {
                // Nothing is sent when the host has already acked the current sequence number or
                // the buffer is empty.
                if (lastAckHost >= state.getSeqNumber() || state.getBuffer().isEmpty())
                    continue;

                //Send deltas
                boolean changed = false;
                // One map batches every eligible delta of the collection, keyed by CRDT ID.
                DeltaOORMap map = new DeltaOORMap(new ReplicaID(myself));

                for (Map.Entry<Integer, DeltaBuffer> pairDelta : state.getBuffer().entrySet()) {

                    Integer seqNumber = pairDelta.getKey();
                    DeltaCausalCRDT deltaToAdd = pairDelta.getValue().getDelta();
                    NimbusID nimbusID = pairDelta.getValue().getNimbusID();
                    Host origin = pairDelta.getValue().getOrigin();

                    logger.debug("Delta: {} {} {} {}", nimbusID.toString(), origin.toString(), seqNumber, deltaToAdd);

                    // Deltas that came from this host are not sent back to it.
                    if (origin.equals(host)) //The delta was received from this host
                        continue;

                    // Only sequence numbers in [lastAck, current) are sent, including the acked
                    // one itself. With ack 6 and current 10, entries 6, 7, 8 and 9 are batched.
                    if (seqNumber < lastAckHost || seqNumber >= state.getSeqNumber()) //Outside the range still to be sent
                        continue;

                    if (nimbusID.isCollectionID()) //Collection-level entries are not sent as deltas
                        continue;

                    // Several deltas for the same CRDT are merged into a single map entry.
                    DeltaCausalCRDT prevCRDT = map.get(nimbusID.getCRDTID());
                    logger.debug("{} {}", prevCRDT);
                    if(prevCRDT == null)
                        map.put(nimbusID.getCRDTID(), deltaToAdd);
                    else
                        prevCRDT.mergeDelta(deltaToAdd);
                    changed = true;
                }

                //Ask for updated version vector
                if(changed) {
                    logger.debug("Sending version vector message of object {} to {}", pairState.getKey(), host);
                    // The random id ties the receiver's version-vector answer to the parked delta
                    // batch.
                    String mid = UUID.randomUUID().toString();
                    VersionVectorMessage msg = new VersionVectorMessage(mid, pairState.getKey(), map.getCausalContext().getVV(), myself);
                    // The batch carries the current sequence number, so the receiver's ack moves
                    // this host's ack up to it.
                    DeltaMessage deltaMsg = new DeltaMessage(pairState.getKey(), map, state.getSeqNumber(), myself, host);
                    this.pendingDeltas.put(mid, deltaMsg);
                    sendMessage(msg, host);
                }
            } else {
                // The full-state path is taken again in every round while the host stays behind
                // the oldest buffered delta.
                logger.debug("Requesting full state");
                addToPendingCRDTRequests(pairState.getKey(), host);
                GetStateRequest request = new GetStateRequest(pairState.getKey(), PROTOCOL_ID);
                sendRequest(request, NimbusConstants.NIMBUS_PROTO_ID);
            }
        }
    }
}
