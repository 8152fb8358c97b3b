/*
 * Replicates delta-based CRDT objects between neighbors by anti-entropy. Local updates arrive as
 * requests from the storage layer and are buffered per object under sequence numbers in a
 * DeltaState. A periodic timer picks one random connected neighbor and sends it, per object,
 * either the merged deltas it has not acknowledged or, when those are no longer buffered, the full
 * state fetched from the storage layer. Incoming deltas go to the storage layer one at a time per
 * object; each merge notification buffers the delta if it changed state, releases the next queued
 * delta and acknowledges the sender, whose acks drive propagation and garbage collection.
 */
package pt.unl.di.novasys.babel.rc.eventual.antientropy;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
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

import pt.unl.di.novasys.babel.rc.commons.notifications.state.DeliverStateNotification;
import pt.unl.di.novasys.babel.rc.commons.notifications.state.StateMergeNotification;
import pt.unl.di.novasys.babel.rc.commons.replies.state.replies.ReturnStateReply;
import pt.unl.di.novasys.babel.rc.commons.requests.state.requests.GetStateRequest;
import pt.unl.di.novasys.babel.rc.commons.requests.state.requests.PropagateStateRequest;
import pt.unl.di.novasys.babel.rc.eventual.antientropy.messages.AckMessage;
import pt.unl.di.novasys.babel.rc.eventual.antientropy.messages.DeltaMessage;
import pt.unl.di.novasys.babel.rc.eventual.antientropy.timers.GarbageCollectorTimer;
import pt.unl.di.novasys.babel.rc.eventual.antientropy.timers.PropagateDeltasTimer;
import pt.unl.di.novasys.babel.rc.eventual.antientropy.utils.DeltaBuffer;
import pt.unl.di.novasys.babel.rc.eventual.antientropy.utils.DeltaState;
import pt.unl.di.novasys.babel.rc.eventual.antientropy.utils.Utils;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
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

public class DeltaCausalAntiEntropy extends GenericProtocol {

    public static final String PROTOCOL_NAME = "DeltaCausalAntiEntropy";
    public static final short PROTOCOL_ID = 760;
    private static final Logger logger = LogManager.getLogger(DeltaCausalAntiEntropy.class);
    private final int networkPort;
    private int channelId;
    private final Peer myself;

    /**
     * Hosts with an outgoing connection opened but not yet confirmed. The neighbor and connection
     * handlers keep a host in at most one of this set and connectedNeighbors.
     */
    private Set<Host> pending = new TreeSet<>();


	/**
	 * Only source of targets for the propagation timer; a host enters it only once its outgoing
	 * connection is reported up.
	 */
	private Set<Host> connectedNeighbors = new TreeSet<>();

	/*
	Source of truth for the delta state of each CRDT in this node
	 */
    private Map<String, DeltaState> buffer;
    /*
	Objects whose full state is being requested from the storage layer,
		with the hosts waiting to receive it.
	 */
    private Map<String, List<Host>> pendingGetCRDTs;

    // Delta message currently being merged by the storage layer, per object
    private Map<String, DeltaMessage> mergingMessages;
    // Delta messages waiting for the current merge of the same object to finish
    private Map<String, Queue<DeltaMessage>> queueMessages;

	/**
	 * Period of the garbage collector timer, defaulting to 8000; with the defaults propagation
	 * runs twice per collection.
	 */
	private long gcTimeout;
	private long propagateTimeout;
    /**
     * Protocol that receives GetStateRequest when a neighbor is too far behind for buffered
     * deltas.
     */
    private short storageProtoID;

    public DeltaCausalAntiEntropy(Peer myself, Properties properties) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);

        this.buffer = new HashMap<>();
        this.pendingGetCRDTs = new HashMap<>();

        this.mergingMessages = new HashMap<>();
        this.queueMessages = new HashMap<>();

        // This property is required: if it is missing, parseShort throws NumberFormatException and
        // construction fails.
        this.storageProtoID = Short.parseShort(properties.getProperty("ReplicationCore.storageSystemID"));

        this.myself = myself;

        String address = properties.getProperty("ReplicationCore.channel.address");
        String port = properties.getProperty("ReplicationCore.channel.port");

		this.gcTimeout = Long.parseLong(properties.getProperty("ReplicationCore.gcTimeout", "8000"));
		this.propagateTimeout = Long.parseLong(properties.getProperty("ReplicationCore.propagateTimeout", "4000"));

        // Neighbor hosts are later built from the peer address plus this same port, so every
        // replica is expected to listen on the port configured here.
        this.networkPort = Integer.parseInt(port);

        //Create a properties object to setup channel-specific properties.
        Properties channelProps = new Properties();
        channelProps.setProperty("address", address);
        channelProps.setProperty("port", port); //The port to bind to
        channelId = createChannel("TCPChannel", channelProps); //Create the channel with the given properties

        /*-------------------- Register Handlers ----------------------------- */
        registerRequestHandler(PropagateStateRequest.REQUEST_ID, this::uponPropagateCRDTRequest);

        registerReplyHandler(ReturnStateReply.REPLY_ID, this::uponReturnCRDTStateReply);

        subscribeNotification((short) 401, this::uponNeighborUp);
        subscribeNotification((short) 402, this::uponNeighborDown);

		subscribeNotification(StateMergeNotification.NOTIFICATION_ID, this::uponStateMerge);

        registerTimerHandler(PropagateDeltasTimer.TIMER_ID, this::uponPropagateDeltasTimer);
        registerTimerHandler(GarbageCollectorTimer.TIMER_ID, this::uponGarbageCollectorTimer);

        /*-------------------- Register Channel Events ----------------------------- */
        registerMessageSerializer(channelId, AckMessage.MSG_CODE, AckMessage.serializer);
        registerMessageSerializer(channelId, DeltaMessage.MSG_CODE, DeltaMessage.serializer);

        registerMessageHandler(channelId, AckMessage.MSG_CODE, this::uponAckMessage);
        registerMessageHandler(channelId, DeltaMessage.MSG_CODE, this::uponDeltaMessage);

        registerChannelEventHandler(channelId, (short) 3, this::uponOutConnectionDown);
        registerChannelEventHandler(channelId, (short) 4, this::uponOutConnectionFailed);
        registerChannelEventHandler(channelId, (short) 5, this::uponOutConnectionUp);
        registerChannelEventHandler(channelId, (short) 2, this::uponInConnectionUp);
        registerChannelEventHandler(channelId, (short) 1, this::uponInConnectionDown);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // Both timers first fire after one full period and then repeat; nothing is propagated or
        // collected before that.
        this.setupPeriodicTimer(new GarbageCollectorTimer(), this.gcTimeout, this.gcTimeout);
        this.setupPeriodicTimer(new PropagateDeltasTimer(), this.propagateTimeout, this.propagateTimeout);
    }

    /*--------------------------------- Messages ---------------------------------------- */
    private void uponAckMessage(AckMessage msg, Host sender, short sourceProto, int channelId) {
        // Records that the origin host has merged this object up to the acknowledged sequence
        // number.
        int ackSeqNumber = msg.getSeqNumber();
        String objectID = msg.getObjectID();
        Host origin = msg.getOrigin();
        // Malformed acks are dropped, since the per-host counters are keyed by origin and object.
        if (objectID == null || origin == null) {
            logger.warn("Ignoring ACK without object or origin from {}", sender);
            return;
        }
        logger.debug("ACK: {} {} {}", origin.toString(), ackSeqNumber, objectID);
        DeltaState state = this.buffer.get(objectID);
        // An ack for an object never seen here has no counters to update, so it is ignored rather
        // than creating state.
        if (state == null) {
            logger.warn("Ignoring ACK for unknown object {} from {}", objectID, sender);
            return;
        }
        // These counters are what getACK returns during propagation and what the garbage collector
        // takes the minimum of.
        state.updateAcks(origin, ackSeqNumber);

    }

    /**
     * At most one delta per object is in flight to the storage layer; later deltas for that object
     * wait in a FIFO queue until uponStateMerge reports the current merge done. Different objects
     * can merge concurrently.
     */
    private void uponDeltaMessage(DeltaMessage msg, Host sender, short sourceProto, int channelId) {
		String objectID = msg.getObjectID();
		DeltaCRDT delta = msg.getDelta();
        if (this.mergingMessages.containsKey(objectID)) {
            logger.debug("Merge is already happening, putting in queue with {} {} from {}",
					objectID, msg.getSeqNumber(), msg.getOrigin().toString());
            Queue<DeltaMessage> queue = this.queueMessages.get(objectID);
            if (queue == null) {
                queue = new LinkedList<>();
                this.queueMessages.put(objectID, queue);
            }
            queue.add(msg);
        } else {
            this.mergingMessages.put(objectID, msg);
            logger.debug("Sending state notification to storage layer with {} {} from {}",
					objectID, msg.getSeqNumber(), msg.getOrigin().toString());
            // The delivery continues in uponStateMerge, which clears the in-flight entry, buffers
            // the delta if it changed state and sends the ack.
            triggerNotification(new DeliverStateNotification(objectID, delta));
        }
    }


	/*------------------ Requests -------------------*/
    void uponPropagateCRDTRequest(PropagateStateRequest request, short sourceProto) {
        String objectID = request.getObjectID();
        if (request.getCrdt().getType().getFlavor() != CRDTsTypes.FLAVOR.DELTA){
            logger.error("CRDT passed to replication core is not delta-based!");
            return;
        }
        DeltaCRDT crdt = (DeltaCRDT) request.getCrdt();
        DeltaState crdtState = this.buffer.get(objectID);

		if (crdtState == null) {
            crdtState = new DeltaState(objectID);
            this.buffer.put(objectID, crdtState);
        }

		crdtState.putCRDT(crdt, this.myself);
    }

	/*--------------- Replies ----------------------*/
    void uponReturnCRDTStateReply(ReturnStateReply reply, short sourceProto) {
        String objectID = reply.getObjectID();
        // A missing object can never be served, so the waiting hosts are dropped instead of being
        // kept for a later reply.
        if (reply.getCRDT() == null) {
            logger.warn("CRDT didn't exist in upper layer!");
            this.pendingGetCRDTs.remove(objectID);
            return;
        }
        if (!reply.getCRDT().getType().isOfFlavor(CRDTsTypes.FLAVOR.DELTA)) {
            logger.error("Didn't receive delta-based crdt!");
            return;
        }

        logger.debug("Got FULL STATE reply from {}", objectID);

		DeltaCRDT crdt = (DeltaCRDT) reply.getCRDT();
        List<Host> pendingBuffer = this.pendingGetCRDTs.get(reply.getObjectID());
        // No host is waiting, for example when an earlier reply for the same object already served
        // and cleared the list.
        if (pendingBuffer == null) {
            return;
        }
        DeltaState state = this.buffer.get(objectID);
        for (Host host : pendingBuffer) {
            Integer lastAckHost = state.getACK(host);
            if (lastAckHost < state.getSeqNumber()) {
                logger.warn("Sending delta CRDT {} with context {}", objectID, crdt instanceof DeltaCausalCRDT causal ? causal.getCausalContext() : null);

                logger.debug("Sending delta message of object {} with FULL STATE to {}", objectID, host);
                DeltaMessage msg = new DeltaMessage(objectID, crdt, state.getSeqNumber(), this.myself);
                this.sendMessage(msg, host);
            }
        }
        // The list is cleared after one reply; a host still behind is re-added by a later timer
        // tick.
        this.pendingGetCRDTs.remove(objectID);
    }

    /**
     * Each tick serves a single random neighbor; with no connected neighbor it does nothing.
     */
    private void uponPropagateDeltasTimer(PropagateDeltasTimer timer, long timerID) {
        Host host = Utils.getRandomSetElement(this.connectedNeighbors);
        if (host == null) {
            return;
        }
        for (Map.Entry<String, DeltaState> pairState : this.buffer.entrySet()) {
            String objectID = pairState.getKey();
            DeltaState state = pairState.getValue();
            Integer minSeqNumber = state.getMinBufferSeqNum();
            // Example: minimum buffered 3, host ack 5, current sequence 8 sends the deltas
            // numbered 5 to 7 merged into one; host ack 2 is below 3, so the full state is
            // requested instead.
            Integer lastAckHost = state.getACK(host);
            /*
				lastAck < state.getSeqNumber(); (state < buffer)
					if  !state.buffer.contains(lastAck) -> request full state
								&& lastAck < minseqNumber
					else -> merge with delta
			 */
            logger.debug("Trying to propagate deltas from {} to {}", objectID, host.toString());
            logger.debug("ACK Host: {} {}", minSeqNumber, lastAckHost);
            // A minimum of -1 means nothing is buffered; an ack below the minimum means deltas the
            // host still lacks were already collected.
            if (minSeqNumber != -1 && minSeqNumber <= lastAckHost) {
                if (state.getBuffer().isEmpty()) {
                    continue;
                }

                // The host has already acknowledged the current sequence number.
                if (lastAckHost >= state.getSeqNumber()) {
                    continue; //host has seen everything sent
                }

				DeltaCRDT delta = null;
                Iterator<Map.Entry<Integer, DeltaBuffer>> iter = state.getBuffer().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, DeltaBuffer> pairDelta = iter.next();
                    Integer seqNumber = pairDelta.getKey();
                    DeltaCRDT deltaToAdd = pairDelta.getValue().getDelta();
                    Host origin = pairDelta.getValue().getOrigin();

                    // Deltas that came from this host are not echoed back to it.
                    if (origin.equals(host)) {
                        continue;
                    }
                    // The range starts at the ack inclusive and stops before the current sequence
                    // number.
                    if (seqNumber >= lastAckHost && seqNumber < state.getSeqNumber()) {
                        if (delta == null) {
                            // The first delta is copied so that merging later deltas into it never
                            // changes the buffered entry.
                            delta = (DeltaCRDT) deltaToAdd.copy();
                        } else {
                            boolean changes = delta.mergeDelta(deltaToAdd);
                            if (changes) {
                                // When a merge changes the accumulated delta, it takes the replica
                                // id of the delta just merged.
                                delta.setReplicaID(deltaToAdd.getReplicaID());
                            }
                        }
                    }
                }
                // The delta stays null when every delta in range originated from this host; then
                // nothing is sent and its ack does not advance.
                if (delta != null) {
                    logger.warn("Sending delta CRDT {} with context {}", objectID, delta instanceof DeltaCausalCRDT causal ? causal.getCausalContext() : null);

                    logger.debug("Sending delta message of object {} to {}", objectID, host);
                    // The receiver echoes this sequence number in its ack, so after a successful
                    // merge the host's counter reaches the current number.
                    DeltaMessage msg = new DeltaMessage(objectID, delta, state.getSeqNumber(), this.myself);
                    this.sendMessage(msg, host);
                }
            } else { //the needed deltas are not buffered, ask the storage layer for the full state
                logger.debug("Requesting full state");
                // The host is recorded so the reply can serve it; the request names this protocol
                // as the one to reply to.
                addToPendingCRDTRequests(objectID, host);
                GetStateRequest request = new GetStateRequest(objectID, this.PROTOCOL_ID);
                sendRequest(request, this.storageProtoID);
            }
        }
    }

    /**
     * Drops, for each object, buffered deltas numbered below the smallest ack over all hosts,
     * since propagation only sends from a host's ack upward. Example: acks 4 and 7 remove entries
     * 1 to 3 and keep 4 onward. Objects with no acks yet keep their whole buffer.
     */
    private void uponGarbageCollectorTimer(GarbageCollectorTimer timer, long timerID) {
        for (DeltaState state : this.buffer.values()) {
            if (state.getAcks().values().isEmpty()) {
                continue;
            }
            int highestAck = Collections.max(state.getAcks().values());
            int lowestAck = Collections.min(state.getAcks().values());
            logger.debug("GC: {} {} {}", state.getCrdtID(), lowestAck, highestAck);
            // Logging only; the removal is done by the removeIf below.
            state.getBuffer().keySet().forEach(seqNumber -> {
                logger.debug("{}", seqNumber);
                if (seqNumber < lowestAck) {
                    logger.debug("Removing {}", seqNumber);
                }
            });
            state.getBuffer().keySet().removeIf(seqNumber -> seqNumber < lowestAck);
        }
    }

    /*--------------------------------- Procedures ---------------------------------------- */

    private void uponNeighborUp(NeighborUp up, short sourceProto) {
        // The peer's address is combined with this protocol's port, not the port the membership
        // layer used.
        Host h = new Host(up.getPeer().getAddress(), this.networkPort);
        logger.info("Got new neighbor: {}", h.toString());
        // A connection is opened only once per host: not when it is already connected nor when an
        // attempt is pending.
        if (!connectedNeighbors.contains(h) && pending.add(h)) {
			openConnection(h);
		}
    }

    private void uponNeighborDown(NeighborDown down, short sourceProto) {
        Host h = new Host(down.getPeer().getAddress(), this.networkPort);
        logger.info("Neighbor down: {}", h.toString());
		// Only tracked hosts are closed, whether connected or still pending.
		if (connectedNeighbors.remove(h))
			closeConnection(h);
		else if (pending.remove(h))
			closeConnection(h);
    }

    /**
     * The storage layer has finished merging the in-flight delta for this object. Without an
     * in-flight message the notification is ignored.
     */
    private void uponStateMerge(StateMergeNotification merge, short sourceProto) {
		String objectID = merge.getObjectID();
		boolean changed = merge.isMerged();
        DeltaMessage msg = mergingMessages.remove(objectID);
        logger.debug("RECEIVED StateMergeNotification on {} with delta {}. Changes: {}", objectID, msg, changed);
        if (msg == null) {
            return;
        }
        DeltaCRDT delta = msg.getDelta();
		int seqNumber = msg.getSeqNumber();

		// Only deltas that changed state are buffered for forwarding, keeping the sender's origin
		// so they are not sent back to it; unchanged deltas are still acknowledged below so the
		// sender advances.
		if (changed) {
            DeltaState crdtState = buffer.get(objectID);
            if (crdtState == null) {
                crdtState = new DeltaState(objectID);
                this.buffer.put(objectID, crdtState);
            }
            crdtState.putCRDT(delta, msg.getOrigin());
        }

		// The next queued delta becomes the in-flight one; an empty queue is removed so the next
		// arriving delta goes straight to the storage layer.
		Queue<DeltaMessage> queue = queueMessages.get(objectID);
        if (queue != null) {
            if (!queue.isEmpty()) {
                logger.debug("Queue was not empty, sending a state notification: {}", changed);
                DeltaMessage next = queue.remove();
                mergingMessages.put(objectID, next);
                triggerNotification(new DeliverStateNotification(objectID, next.getDelta()));
            } else if (queue.isEmpty()) {
                logger.debug("Queue is empty, pruning", changed);
                queueMessages.remove(objectID);
            }
        }

		logger.debug("Sending ACKMessage to {} from {}", msg.getOrigin(), objectID);
		// The ack names this node as origin and echoes the delta's sequence number, and goes to
		// the origin carried in the delta message.
		AckMessage ack = new AckMessage(objectID, seqNumber, this.myself);
		sendMessage(ack, msg.getOrigin());
    }

    // If a connection is successfully established, the pending peer becomes a connected neighbor.
    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);
        // Only a pending host is promoted; an up event for an untracked host is ignored.
        if (!connectedNeighbors.contains(h) && pending.remove(h)) {
            connectedNeighbors.add(h);
        }
    }

    // If an established connection is disconnected, forget the peer and close the connection.
    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host {} is down, cause: {}", h, event.getCause());
        // Down events for hosts that are neither connected nor pending are ignored.
        if (connectedNeighbors.contains(h) || pending.contains(h)) {
            connectedNeighbors.remove(h);
            pending.remove(h);
            closeConnection(h);
        }
    }

    // If a connection fails to be established, the peer is put back in the pending set and the
    // connection is retried.
    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());
        // Retries go on until the connection comes up or a neighbor-down removes the host from
        // pending, after which further failures are ignored.
        if (connectedNeighbors.contains(h) || pending.contains(h)) {
            connectedNeighbors.remove(h);
            pending.add(h);
            openConnection(h);
        }
    }

    /**
     * Incoming connections are only logged; deltas and acks are handled whether or not the sender
     * is a connected neighbor.
     */
    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        logger.trace("Host (in) {} is up", event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
    }

    /*--------------------------------- Auxiliary ---------------------------------------- */

    private void addToPendingCRDTRequests(String objectID, Host peer) {
        // The list is created on first use; a host is appended even if it is already waiting for
        // the same object.
        List<Host> pendingPeers = pendingGetCRDTs.get(objectID);
        if (pendingPeers == null) {
            pendingPeers = new LinkedList<>();
            pendingGetCRDTs.put(objectID, pendingPeers);
        }
        pendingPeers.add(peer);
    }

}
