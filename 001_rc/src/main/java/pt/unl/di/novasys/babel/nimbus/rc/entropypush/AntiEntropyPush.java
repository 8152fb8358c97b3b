/*
 * Replicates delta-based CRDT state between neighbors by periodic push gossip, keeping one
 * DeltaState per collection. Local updates from the upper layer, and remote deltas whose merge
 * changed state, are recorded in that collection's DeltaState together with their origin. A
 * periodic timer picks up to fanout connected neighbors. For each collection it sends each of them
 * one message that folds together the buffered deltas the neighbor has not acknowledged, or it
 * asks the upper layer for full state when the buffer no longer reaches back to the neighbor's
 * ack. Incoming deltas are handed up one at a time per collection: later arrivals queue until the
 * StateMergeNotification for the current one comes back, which then releases the next one and
 * acknowledges the sender. Acks drive a second timer that drops buffered deltas below the lowest
 * acknowledged sequence number.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropypush;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.nimbus.rc.entropypush.messages.AckMessage;
import pt.unl.di.novasys.babel.nimbus.rc.entropypush.messages.DeltaMessage;
import pt.unl.di.novasys.babel.nimbus.rc.entropypush.timers.GarbageCollectorTimer;
import pt.unl.di.novasys.babel.nimbus.rc.entropypush.timers.PropagateDeltasTimer;
import pt.unl.di.novasys.babel.nimbus.rc.entropypush.utils.DeltaBuffer;
import pt.unl.di.novasys.babel.nimbus.rc.entropypush.utils.DeltaState;
import pt.unl.di.novasys.babel.rc.commons.notifications.state.DeliverStateNotification;
import pt.unl.di.novasys.babel.rc.commons.notifications.state.StateMergeNotification;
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

public class AntiEntropyPush extends NimbusReplicationCore {

    // Protocol information, to register in babel
    public static final String PROTOCOL_NAME = "AntiEntropyPush";
    private static final Logger logger = LogManager.getLogger(AntiEntropyPush.class);

    /**
     * Per-collection replication state keyed by full collection id, created lazily on the first
     * local update or changed merge; read by both timers and by ack handling.
     */
    private Map<String, DeltaState> buffer;
    /**
     * Neighbors waiting for a full-state reply for a collection; filled by handleDeltaPropagation
     * and emptied in one step when the reply arrives.
     */
    private Map<String, List<Host>> pendingGetCRDTs;
    /**
     * At most one delta per collection whose merge is outstanding in the upper layer; a present
     * key means later deltas for that collection must queue.
     */
    private Map<String, DeltaMessage> mergingMessages;
    /**
     * FIFO of deltas that arrived while a merge was outstanding; the entry is deleted once it is
     * found empty after a merge.
     */
    private Map<String, Queue<DeltaMessage>> queueMessages;
    /**
     * Also used as the port of every neighbor Host built from membership peers, so neighbors are
     * reached on this node's own port.
     */
    private final int networkPort;
    private int channelId;
    private final Peer myself;

    /**
     * Hosts with an outbound connection being opened; handlers move a host from here to
     * connectedNeighbors once the connection is up.
     */
    private Set<Host> pending = new TreeSet<>();
    private Set<Host> connectedNeighbors = new TreeSet<>();

    //Configs
    private long gcTimeout;
    /**
     * Used by init as both the first delay and the period of its timer, like gcTimeout.
     */
    private long propagateTimeout;
    /**
     * Number of hosts that must share the lowest ack before buffered deltas are trimmed; capped by
     * the number of connected neighbors.
     */
    private int minGCAcks;
    /**
     * Maximum number of distinct neighbors each propagation round sends to.
     */
    private int fanout;

    /**
     * Reads the settings, opens the TCP channel and registers all handlers; the periodic timers
     * start only later, in init.
     */
    public AntiEntropyPush(Peer myself, Properties properties) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME);
        this.buffer = new HashMap<>();
        this.pendingGetCRDTs = new HashMap<>();
        this.mergingMessages = new HashMap<>();
        this.queueMessages = new HashMap<>();
        this.myself = myself;

        //Load Configs
        this.minGCAcks = Integer.parseInt(properties.getProperty("NimbusReplicationCore.minGCAcks", "1"));
        this.fanout = Integer.parseInt(properties.getProperty("NimbusReplicationCore.fanout", "3"));
        this.gcTimeout = Long.parseLong(properties.getProperty("NimbusReplicationCore.gcTimeout", "8000"));
        this.propagateTimeout = Long.parseLong(properties.getProperty("NimbusReplicationCore.propagateTimeout", "4000"));
        String address = properties.getProperty("NimbusReplicationCore.channel.address");
        // Without an explicit address, the channel binds to the peer's own address.
        if (address == null)
            address = myself.getAddress().getHostAddress();
        String port = properties.getProperty("NimbusReplicationCore.channel.port");
        // The port property is required; parseInt rejects a missing value.
        this.networkPort = Integer.parseInt(port);

        Properties channelProps = new Properties();
        channelProps.setProperty("address", address);
        channelProps.setProperty("port", port);
        // Every serializer and message handler below is registered on this channel id, so messages
        // on it can be decoded and dispatched.
        this.channelId = createChannel("TCPChannel", channelProps);

        //Requests
        registerRequestHandler(PropagateStateRequest.REQUEST_ID, this::uponPropagateCRDTRequest);

        //Replies
        registerReplyHandler(ReturnStateReply.REPLY_ID, this::uponReturnCRDTStateReply);

        //Notifications
        subscribeNotification((short) 401, this::uponNeighborUp);
        subscribeNotification((short) 402, this::uponNeighborDown);
        subscribeNotification(StateMergeNotification.NOTIFICATION_ID, this::uponStateMerge);

        //Timers
        registerTimerHandler(PropagateDeltasTimer.TIMER_ID, this::uponPropagateDeltasTimer);
        registerTimerHandler(GarbageCollectorTimer.TIMER_ID, this::uponGarbageCollectorTimer);

        //Register Channel and messages
        registerMessageSerializer(channelId, AckMessage.MSG_CODE, AckMessage.serializer);
        registerMessageSerializer(channelId, DeltaMessage.MSG_CODE, DeltaMessage.serializer);

        // Each message code is tied both to its serializer above and to the handler here.
        registerMessageHandler(channelId, AckMessage.MSG_CODE, this::uponAckMessage);
        registerMessageHandler(channelId, DeltaMessage.MSG_CODE, this::uponDeltaMessage);

        // Outbound connection events keep the pending and connected sets up to date; inbound
        // events are only logged.
        registerChannelEventHandler(channelId, (short) 3, this::uponOutConnectionDown);
        registerChannelEventHandler(channelId, (short) 4, this::uponOutConnectionFailed);
        registerChannelEventHandler(channelId, (short) 5, this::uponOutConnectionUp);
        registerChannelEventHandler(channelId, (short) 2, this::uponInConnectionUp);
        registerChannelEventHandler(channelId, (short) 1, this::uponInConnectionDown);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // Garbage collection and propagation run on separate periods, so trimming can happen
        // between sends.
        setupPeriodicTimer(new GarbageCollectorTimer(), this.gcTimeout, this.gcTimeout);
        setupPeriodicTimer(new PropagateDeltasTimer(), this.propagateTimeout, this.propagateTimeout);
    }

    /* ----------------------- Message Handlers ----------------------- */

    private void uponAckMessage(AckMessage msg, Host sender, short protoID, int cID) {
        // The ack is recorded under the origin carried in the message, not the channel sender, and
        // becomes that host's ack for the collection, which propagation compares with buffered
        // sequence numbers and garbage collection minimizes.
        int ackSeqNumber = msg.getSeqNumber();
        String nimbusCollection = msg.getCollectionID();
        Host origin = msg.getOrigin();

        logger.debug("ACK: {} {} {}", origin.toString(), ackSeqNumber, nimbusCollection);
        this.buffer.get(nimbusCollection).updateAcks(origin, ackSeqNumber);
    }

    private void uponDeltaMessage(DeltaMessage msg, Host sender, short protoID, int cID) {
        String nimbusCollection = msg.getCollectionID();
        DeltaCausalCRDT delta = msg.getDelta();

        // Only one delta per collection is with the upper layer at a time, so merges for a
        // collection happen in arrival order.
        if (this.mergingMessages.containsKey(nimbusCollection)) {
            logger.debug("Merge is already happening, putting in queue with {} {} from {}", nimbusCollection, msg.getSeqNumber(), msg.getOrigin().toString());

            Queue<DeltaMessage> queue = queueMessages.get(nimbusCollection);
            if (queue == null) {
                queue = new LinkedList<>();
                queueMessages.put(nimbusCollection, queue);
            }
            queue.add(msg);
            return;
        }

        // Recorded before notifying, so the matching StateMergeNotification can find the message,
        // its origin and its sequence number.
        this.mergingMessages.put(nimbusCollection, msg);
        logger.debug("Sending state notification to storage layer with {} {} from {}", nimbusCollection, msg.getSeqNumber(), msg.getOrigin().toString());
        //Sends a state notification to the upper layer
        triggerNotification(new DeliverStateNotification(nimbusCollection, delta));
    }

    /**
     * Entry point for local updates. A non-delta CRDT is logged and dropped; otherwise it is
     * stored in the collection's state with this node as origin.
     */
    void uponPropagateCRDTRequest(PropagateStateRequest request, short protoID) {
        NimbusID nimbusID = new NimbusID(request.getObjectID());
        String nimbusCollection = nimbusID.getFullCollectionID();

        if (request.getCrdt().getType().getFlavor() != CRDTsTypes.FLAVOR.DELTA) {
            logger.error("CRDT passed to replication core is not delta-based!");
            return;
        }

        DeltaCausalCRDT crdt = (DeltaCausalCRDT) request.getCrdt();
        logger.debug("{} {} {} {}", request.getObjectID(), nimbusID, nimbusCollection, crdt);

        //Get or create the collection state
        DeltaState crdtState = this.buffer.get(nimbusCollection);
        if (crdtState == null) {
            crdtState = new DeltaState(nimbusCollection);
            this.buffer.put(nimbusCollection, crdtState);
        }

        // With this node as origin, the delta is never skipped by the origin check in
        // handleDeltaPropagation, so every neighbor can receive it.
        crdtState.putCRDT(nimbusID, crdt, myself);
    }

    /**
     * Completes a full-state request: the returned CRDT is sent whole to each neighbor that was
     * waiting for this collection.
     */
    void uponReturnCRDTStateReply(ReturnStateReply reply, short protoID) {
        NimbusID nimbusID = new NimbusID(reply.getObjectID());
        String nimbusCollection = nimbusID.getFullCollectionID();

        // With no state in the upper layer, the waiting neighbors are dropped, and a later round
        // will ask again.
        if (reply.getCRDT() == null) {
            logger.debug("Collection didn't exist in upper layer!");

            //Remove from pending requests
            pendingGetCRDTs.remove(nimbusCollection);
            return;
        }

        if (reply.getCRDT().getType().getFlavor() != CRDTsTypes.FLAVOR.DELTA) {
            logger.error("Didn't receive delta-based crdt!");
            return;
        }

        DeltaCausalCRDT crdt = (DeltaCausalCRDT) reply.getCRDT();

        //Send the full state to all destinations in pending
        logger.debug("Got FULL STATE reply from {}", nimbusCollection);
        // Removing the list means each reply serves its waiters once; a reply with no waiters is
        // ignored.
        List<Host> pendingBuffer = pendingGetCRDTs.remove(nimbusCollection); //Returns null if there is no key
        if (pendingBuffer == null)
            return;

        DeltaState state = this.buffer.get(nimbusCollection);
        for (Host host : pendingBuffer) {
            Integer lastAckHost = state.getACK(host);
            logger.debug("{} {} {}", host.toString(), lastAckHost, state.getSeqNumber());
            // Only neighbors behind the current sequence number get the full state: with ack 5 and
            // sequence 7 it is sent, tagged 7; with ack 7 it is skipped.
            if (lastAckHost < state.getSeqNumber()) {
                logger.debug("Sending full CRDT {} with context {}", nimbusID, crdt.getCausalContext().toString());
                logger.debug("Sending full state message of object {} with FULL STATE to {}", nimbusID, host);

                DeltaMessage msg = new DeltaMessage(nimbusCollection, crdt, state.getSeqNumber(), myself);
                //Send full state message to neighbor
                this.sendMessage(msg, host);
            }
        }
    }

    /* ----------------------- Timers Handlers ----------------------- */

    private void uponPropagateDeltasTimer(PropagateDeltasTimer timer, long timerID) {
        // Works on a copy so that picks can be removed without touching the live neighbor set.
        Set<Host> destinations = new HashSet<>();
        destinations.addAll(connectedNeighbors);
        // Each pick is removed from the copy, so no neighbor is chosen twice in a round, and the
        // round ends early when the neighbors run out.
        for (int i = 0; i < fanout; i++) {
            // A null pick is taken as no neighbor left, which ends the round early.
            Host host = NimbusUtils.random(destinations);
            if (host == null)
                return;

            handleDeltaPropagation(host);

            destinations.remove(host);
        }
    }

    private void uponGarbageCollectorTimer(GarbageCollectorTimer timer, long timerID) {
        // With 2 neighbors and minGCAcks 1 the threshold is 1; with no neighbors it is 0, so any
        // collection that has a lowest ack qualifies.
        int minFanout = Math.min(connectedNeighbors.size(), this.minGCAcks);
        for (DeltaState state : this.buffer.values()) {
            int lowestAck = state.minAck();
            if (lowestAck == -1) //If map is empty or -1 is the lowest value
                continue;

            // Counts how many hosts sit exactly at the lowest ack.
            int hostsWithMinAck = state.hostsWithAck(lowestAck);

            // With acks A=4 and B=6 and a threshold of 1, entries below 4 are dropped. Entries at
            // 4 are kept because propagation sends from the ack value upward.
            if (hostsWithMinAck >= minFanout) {
                //removes the messages with acks bellow lowest value
                state.getBuffer().keySet().removeIf(seqNumber -> seqNumber < lowestAck);
            }
        }
    }

    /* ---------------------- Notification handlers ---------------------- */

    private void uponNeighborUp(NeighborUp up, short protoID) {
        // Membership reports the peer address, and the port is this node's channel port.
        Host h = new Host(up.getPeer().getAddress(), this.networkPort);
        logger.info("Got new neighbor: {}", h.toString());
        //Can only connect if there is no connection or already trying to connect to this host
        if (!connectedNeighbors.contains(h)) {
            // Adding fails if the host is already pending, so a repeated NeighborUp opens no
            // second connection.
            if (pending.add(h)) {
                //This method is async
                openConnection(h);
            }
        }
    }

    private void uponNeighborDown(NeighborDown down, short protoID) {
        Host h = new Host(down.getPeer().getAddress(), this.networkPort);
        logger.info("Neighbor down: {}", h.toString());
        // The connection is closed whether it was up or still being opened.
        if (connectedNeighbors.remove(h)) {
            closeConnection(h);
        } else if (pending.remove(h)) {
            closeConnection(h);
        }
    }

    /**
     * Ends one delivered delta's merge: it may record the result for further gossip, releases the
     * next queued delta and acknowledges the delta's origin.
     */
    private void uponStateMerge(StateMergeNotification merge, short protoID) {
        NimbusID nimbusID = new NimbusID(merge.getObjectID());
        String nimbusCollection = nimbusID.getFullCollectionID();
        boolean changed = merge.isMerged();
        // No recorded message means no delta of this collection awaits a merge here, so there is
        // nothing to acknowledge or dequeue.
        DeltaMessage msg = this.mergingMessages.remove(nimbusCollection);

        logger.debug("RECEIVED StateMergeNotification on {} with delta {}. Changes: {}", nimbusID, msg, changed);

        if (msg == null)
            return;

        DeltaCausalCRDT delta = (DeltaCausalCRDT) merge.getResultingMerge();
        int seqNumber = msg.getSeqNumber();

        // Only a merge that changed state, for an object-level id, is buffered again. Its origin
        // is the delta's sender, so propagation never echoes it back to that sender.
        if (changed) {
            if (nimbusID.isFullID()) {
                DeltaState crdtState = this.buffer.get(nimbusCollection);
                if (crdtState == null) {
                    crdtState = new DeltaState(nimbusCollection);
                    this.buffer.put(nimbusCollection, crdtState);
                }

                crdtState.putCRDT(nimbusID, delta, msg.getOrigin());
            }
        }

        //Merge for next message in queue
        Queue<DeltaMessage> queue = queueMessages.get(nimbusCollection);
        // Delivering the next delta here keeps the collection marked as merging, so new arrivals
        // continue to queue behind it.
        if (queue != null) {
            if (queue.isEmpty() == false) {
                logger.debug("Queue was not empty, sending a state notification: {}", changed);
                DeltaMessage next = queue.remove();
                this.mergingMessages.put(nimbusCollection, next);
                triggerNotification(new DeliverStateNotification(nimbusCollection, next.getDelta()));
            } else {
                logger.debug("Queue is empty, pruning");
                queueMessages.remove(nimbusCollection);
            }
        }

        //Send ACK message to delta message sender
        logger.debug("Sending ACKMessage to {} from {}", msg.getOrigin(), nimbusID.toString());
        // The ack goes out even when nothing changed, carrying the sequence number of the merged
        // message, so the sender can advance that host's ack and stop resending.
        AckMessage ack = new AckMessage(nimbusCollection, seqNumber, myself);
        sendMessage(ack, msg.getOrigin());
    }

    /* ---------------------- Channel handlers ---------------------- */

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        // Only known hosts are handled; a lost outbound connection removes the host from both sets
        // until membership reports it again.
        Host h = event.getNode();
        logger.trace("Host {} is down, cause: {}", h, event.getCause());
        if (this.connectedNeighbors.contains(h) || this.pending.contains(h)) {
            this.connectedNeighbors.remove(h);
            this.pending.remove(h);
            closeConnection(h);
        }
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());

        //Retry the connection to a known host
        if (this.connectedNeighbors.contains(h) || this.pending.contains(h)) {
            this.connectedNeighbors.remove(h);
            this.pending.add(h);
            openConnection(h);
        }
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);
        // Only a host that was pending is promoted, so a connection that nothing asked for does
        // not become a gossip target.
        if (!connectedNeighbors.contains(h)) {
            if (pending.remove(h)) {
                connectedNeighbors.add(h);
            }
        }
    }

    /**
     * Inbound connections play no part in choosing targets, so these two handlers only log.
     */
    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        logger.trace("Host (in) {} is up", event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
    }

    /* ---------------------- Util methods ---------------------- */

    private void addToPendingCRDTRequests(String collectionID, Host peer) {
        // Several rounds may pick the same neighbor before a reply arrives, so the same host can
        // be listed more than once.
        List<Host> pendingPeers = this.pendingGetCRDTs.get(collectionID);
        if (pendingPeers == null) {
            pendingPeers = new LinkedList<>();
            this.pendingGetCRDTs.put(collectionID, pendingPeers);
        }

        pendingPeers.add(peer);
    }

    // ---------------------- Gossiping Method Variations ---------------------- //

    private void handleDeltaPropagation(Host host) {
        //Send for each COLLECTION, has to merge the buffer into one
        for (Map.Entry<String, DeltaState> pairState : this.buffer.entrySet()) {
            // For one chosen neighbor, each collection gets one of three outcomes: a full-state
            // request, nothing, or a single merged delta message.
            String nimbusCollection = pairState.getKey();
            DeltaState state = pairState.getValue();
            Integer minSeqNumber = state.getMinBufferSeqNum();
            Integer lastAckHost = state.getACK(host);

            logger.debug("Trying to propagate deltas from {} to {}", nimbusCollection, host.toString());
            logger.debug("ACK Host: {} {}", minSeqNumber, lastAckHost);
            logger.debug("Seq Number: {}", state.getSeqNumber());

            // Full state is needed when the buffer is empty or already trimmed past the neighbor's
            // ack: with the buffer holding 4 to 6 and ack 2, deltas 2 and 3 are gone.
            if (minSeqNumber == -1 || minSeqNumber > lastAckHost) {
                logger.debug("Requesting full state");
                addToPendingCRDTRequests(nimbusCollection, host);

                //Can assume it is full state
                GetStateRequest request = new GetStateRequest(nimbusCollection, PROTOCOL_ID);
                // The upper layer's answer arrives in uponReturnCRDTStateReply, which sends it to
                // the neighbors recorded just above.
                sendRequest(request, NimbusConstants.NIMBUS_PROTO_ID);
                continue;
            }

            //Nothing to send if the host is up to date or the buffer is empty
            if (lastAckHost >= state.getSeqNumber() || state.getBuffer().isEmpty()) {
                continue;
            }

            boolean changed = false;
            // Acts as a container keyed by CRDT id, so all deltas for the collection travel in one
            // message.
            DeltaOORMap map = new DeltaOORMap(new ReplicaID(myself));
            Iterator<Map.Entry<Integer, DeltaBuffer>> it = state.getBuffer().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, DeltaBuffer> pairDelta = it.next();
                Integer seqNumber = pairDelta.getKey();
                DeltaCausalCRDT deltaToAdd = pairDelta.getValue().getDelta();
                NimbusID nimbusID = pairDelta.getValue().getNimbusID();
                Host origin = pairDelta.getValue().getOrigin();

                logger.debug("Delta: {} {} {} {}", nimbusID.toString(), origin.toString(), seqNumber, deltaToAdd);
                // A delta is never sent back to the host it came from.
                if (origin.equals(host))
                    continue;

                // Sends the window from the ack up to, but not including, the current sequence
                // number: with ack 3 and sequence 6, deltas 3, 4 and 5 go out.
                if (seqNumber >= lastAckHost && seqNumber < state.getSeqNumber()) {
                    //Add to be sent
                    //Merge to a single message
                    if (nimbusID.isCollectionID())
                        continue;

                    // The first delta for a CRDT is stored directly; later ones in the window are
                    // folded into it with mergeDelta.
                    DeltaCausalCRDT prevCRDT = map.get(nimbusID.getCRDTID());
                    logger.debug("{} {}", prevCRDT);
                    if (prevCRDT == null) {
                        map.put(nimbusID.getCRDTID(), deltaToAdd);
                    } else {
                        prevCRDT.mergeDelta(deltaToAdd);
                    }

                    changed = true;
                }
            }

            if (changed) {
                logger.debug("Sending delta message of object {} to {}", nimbusCollection, host);

                // The message is tagged with the current sequence number, so the ack it produces
                // moves the neighbor's window forward for the next round.
                DeltaMessage msg = new DeltaMessage(nimbusCollection, map, state.getSeqNumber(), myself);
                //Send delta message to neighbor
                this.sendMessage(msg, host);
            }
        }
    }
}
