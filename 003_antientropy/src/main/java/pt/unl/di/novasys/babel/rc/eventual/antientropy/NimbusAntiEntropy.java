/*
 * Replicates delta-based CRDTs between peers, grouped by collection, and uses sequence numbers and
 * acknowledgements to decide what to resend. Local updates arrive as propagate requests and are
 * buffered per collection in a DeltaState. A periodic timer then sends every connected neighbor an
 * aggregated delta covering the range it has not acknowledged, or asks the storage protocol for
 * the full state when the buffer no longer covers that range. Incoming deltas go to storage one at
 * a time per collection and are acknowledged once storage reports the merge, and a second timer
 * trims buffered deltas that every tracked peer has acknowledged.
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
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class NimbusAntiEntropy extends GenericProtocol {

    public static final String PROTOCOL_NAME = "NimbusAntiEntropy";
    public static final short PROTOCOL_ID = 760;

    private static final Logger logger = LogManager.getLogger(NimbusAntiEntropy.class);

    /**
     * Created lazily on the first local update or first changed remote merge of a collection;
     * every propagation round walks all entries.
     */
    private Map<String, DeltaState> buffer; // per collection delta state
    /**
     * Hosts waiting for a full state per collection, filled in when a round finds the buffer
     * insufficient and consumed when the storage reply arrives.
     */
    private Map<String, List<Host>> pendingGetCRDTs;
    /**
     * At most one delta per collection is in storage at a time; the entry is removed when the
     * matching StateMergeNotification arrives, and that is what lets the next queued delta
     * proceed.
     */
    private Map<String, DeltaMessage> mergingMessages; // crdts that are currently being merged
    /**
     * FIFO queues for deltas that arrived while their collection already had one in flight;
     * drained one message per merge notification.
     */
    private Map<String, Queue<DeltaMessage>> queueMessages; // crdts that are pending to be merged

    /**
     * Port used both to bind the channel and to build the Host of every neighbor, so all peers are
     * assumed to listen on the same port.
     */
    private final int networkPort;
    private int channelId;
    private final Peer myself;

    /*--------------------------------- Connection Management Data Structures ---------------------------------------- */
    private Set<Host> pending = new TreeSet<>();            //Set of peers we want to add but have not yet established a connection with
    /**
     * A host moves from pending to this set only when its outgoing connection comes up, and only
     * these hosts receive periodic deltas.
     */
    private Set<Host> connectedNeighbors = new TreeSet<>(); //Set of peers we have already established a connection with

    /*--------------------------------- Timers ------------------------------------------------------------ */
    private long gcTimeout, propagateTimeout;

    /**
     * Target of GetStateRequest when a neighbor needs a full collection state.
     */
    private short storageProtoID; // to send requests

    /**
     * Reads configuration, creates the TCP channel and registers every handler. The
     * "ReplicationCore.channel.port" and "ReplicationCore.storageSystemID" properties have no
     * default, so a missing value makes parsing throw and construction fail.
     */
    public NimbusAntiEntropy(Peer myself, Properties properties) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);

        this.buffer = new HashMap<>();
        this.pendingGetCRDTs = new HashMap<>();
        this.mergingMessages = new HashMap<>();
        this.queueMessages = new HashMap<>();
        this.myself = myself;

        /*--------------------- Read Timer Timeouts ----------------------------- */
        this.gcTimeout = Long.parseLong(properties.getProperty("ReplicationCore.gcTimeout", "8000"));
        this.propagateTimeout = Long.parseLong(properties.getProperty("ReplicationCore.propagateTimeout", "4000"));

        this.storageProtoID = Short.parseShort(properties.getProperty("ReplicationCore.storageSystemID"));

        String address = properties.getProperty("ReplicationCore.channel.address");
        // Without a configured address the channel binds to the address of the local peer.
        if(address == null)
            address = myself.getAddress().getHostAddress();
        String port = properties.getProperty("ReplicationCore.channel.port");
        networkPort = Integer.parseInt(port);


        Properties channelProps = new Properties();
        channelProps.setProperty("address", address);   //The address to bind to
        channelProps.setProperty("port", port);
        // The channel id returned here is needed by every serializer, message handler and
        // channel-event registration below, so those must come after this call.
        channelId = createChannel("TCPChannel", channelProps); //Create the channel with the given properties

        /*---------------------- Register Request Handlers ------------------------ */
        registerRequestHandler(PropagateStateRequest.REQUEST_ID, this::uponPropagateCRDTRequest);

        /*---------------------- Register Reply Handlers ------------------------ */
        registerReplyHandler(ReturnStateReply.REPLY_ID, this::uponReturnCRDTStateReply);

        /*--------------------- Register Notification Handlers ----------------------------- */
        subscribeNotification((short) 401, this::uponNeighborUp);
        // The notification ids are given as literal shorts and must match the ids the membership
        // layer uses for these events.
        subscribeNotification((short) 402, this::uponNeighborDown);
        // Merge results from storage drive the per-collection merge pipeline started in
        // uponDeltaMessage.
        subscribeNotification(StateMergeNotification.NOTIFICATION_ID, this::uponStateMerge);

        /*---------------------- Register Timer Handlers ------------------------------ */
        this.registerTimerHandler(PropagateDeltasTimer.TIMER_ID, this::uponPropagateDeltasTimerToAll);
        // Propagation is bound to the to-all handler, so each tick sends to every connected
        // neighbor.
        this.registerTimerHandler(GarbageCollectorTimer.TIMER_ID, this::uponGarbageCollectorTimer);

        /*---------------------- Register Message Serializers ------------------------ */
        registerMessageSerializer(channelId, AckMessage.MSG_CODE, AckMessage.serializer);
        // Each message code needs a serializer on the channel before a handler for it can receive
        // anything.
        registerMessageSerializer(channelId, DeltaMessage.MSG_CODE, DeltaMessage.serializer);

        /*---------------------- Register Message Handlers -------------------------- */
        registerMessageHandler(channelId, AckMessage.MSG_CODE, this::uponAckMessage);
        registerMessageHandler(channelId, DeltaMessage.MSG_CODE, this::uponDeltaMessage);

        /*--------------------- Register Channel Events ----------------------------- */
        registerChannelEventHandler(channelId, (short) 3, this::uponOutConnectionDown);
        registerChannelEventHandler(channelId, (short) 4, this::uponOutConnectionFailed);
        registerChannelEventHandler(channelId, (short) 5, this::uponOutConnectionUp);
        registerChannelEventHandler(channelId, (short) 2, this::uponInConnectionUp);
        registerChannelEventHandler(channelId, (short) 1, this::uponInConnectionDown);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {

        // The first firing and the period both equal the configured timeout, so garbage collection
        // and propagation run on independent fixed schedules.
        setupPeriodicTimer(new GarbageCollectorTimer(), this.gcTimeout, this.gcTimeout);
        setupPeriodicTimer(new PropagateDeltasTimer(), this.propagateTimeout, this.propagateTimeout);
    }

    /*--------------------------------- Messages ---------------------------------------- */

    private void uponAckMessage(AckMessage msg, Host sender, short protoID, int cID) {
        // The ack carries the sequence number the receiver got in a DeltaMessage; recording it
        // against the origin moves that neighbor's next propagation window forward and can raise
        // the garbage-collection bound.
        int ackSeqNumber = msg.getSeqNumber();
        String nimbusCollection = msg.getCollectionID();
        Host origin = msg.getOrigin();

        logger.debug("ACK: {} {} {}", origin.toString(), ackSeqNumber, nimbusCollection);

        // update ACK
        this.buffer.get(nimbusCollection).updateAcks(origin, ackSeqNumber);
    }

    /**
     * Serialises merges per collection. If a delta is already in storage for this collection the
     * message waits in a FIFO queue; otherwise it becomes the in-flight message and is handed to
     * storage. The ack is deferred until uponStateMerge, so a sender's window only advances after
     * storage has processed the delta.
     */
    private void uponDeltaMessage(DeltaMessage msg, Host sender, short protoID, int cID) {
        String nimbusCollection = msg.getCollectionID();
        DeltaCausalCRDT delta = (DeltaCausalCRDT) msg.getDelta();

        // Different collections never block each other; only a second delta for the same
        // collection is queued.
        if(this.mergingMessages.containsKey(nimbusCollection)) {
            // Merge is already happening, put in queue
            logger.debug("Merge is already happening, putting in queue with {} {} from {}",
                    nimbusCollection, msg.getSeqNumber(), msg.getOrigin().toString());

            Queue<DeltaMessage> queue = this.queueMessages.get(nimbusCollection);
            if(queue == null) {
                queue = new LinkedList<>();
                this.queueMessages.put(nimbusCollection, queue);
            }
            queue.add(msg);
        } else {
            // Must be recorded before the notification is triggered, since uponStateMerge uses
            // this entry to find the delta to acknowledge.
            this.mergingMessages.put(nimbusCollection, msg);

            logger.debug("Sending state notification to storage layer with {} {} from {}",
                    nimbusCollection, msg.getSeqNumber(), msg.getOrigin().toString());
            triggerNotification(new DeliverStateNotification(nimbusCollection, delta));
        }
    }

    /*--------------------------------- Requests ---------------------------------------- */

    void uponPropagateCRDTRequest(PropagateStateRequest request, short protoID) {
        // Local update path: the collection id is derived from the object id, so all objects of
        // one collection share one DeltaState and one sequence space.
        NimbusID nimbusID = new NimbusID(request.getObjectID());
        String nimbusCollection = nimbusID.getNimbusCollection();

        // Only delta-flavoured CRDTs can be aggregated and merged here; others are logged and
        // dropped without buffering.
        if(request.getCrdt().getType().getFlavor() != CRDTsTypes.FLAVOR.DELTA) {
            logger.error("CRDT passed to replication core is not delta-based!");
            return;
        }

        DeltaCausalCRDT crdt = (DeltaCausalCRDT) request.getCrdt();

        DeltaState crdtState = this.buffer.get(nimbusCollection);
        if(crdtState == null) {
            crdtState = new DeltaState(nimbusCollection);
            this.buffer.put(nimbusCollection, crdtState);
        }
        // The local peer is recorded as origin, so the origin check in handleDeltaPropagation
        // never excludes this delta for any neighbor.
        crdtState.putCRDT(nimbusID, crdt, myself);
    }

    /*--------------------------------- Replies ---------------------------------------- */

    void uponReturnCRDTStateReply(ReturnStateReply reply, short protoID) {
        // Completes a full-state request made by handleDeltaPropagation, sending the whole
        // collection CRDT to each host that was queued for it.
        NimbusID nimbusID = new NimbusID(reply.getObjectID());
        String nimbusCollection = nimbusID.getNimbusCollection();

        // A missing CRDT clears all waiting hosts for the collection; they are queued again on a
        // later round if still behind.
        if (reply.getCRDT() == null) {
            logger.debug("Collection didn't exist in upper layer!");
            this.pendingGetCRDTs.remove(nimbusCollection);
            return;
        }

        if(reply.getCRDT().getType().getFlavor() != CRDTsTypes.FLAVOR.DELTA) {
            logger.error("Didn't receive delta-based crdt!");
            return;
        }

        DeltaCausalCRDT crdt = (DeltaCausalCRDT) reply.getCRDT();

        logger.debug("Got FULL STATE reply from {}", nimbusCollection);

        // Removing the list before sending means hosts that request later start a new list and a
        // new GetStateRequest.
        List<Host> pendingBuffer = this.pendingGetCRDTs.remove(nimbusCollection);
        if(pendingBuffer == null) {
            return;
        }

        DeltaState state = this.buffer.get(nimbusCollection);

        for(Host host: pendingBuffer) {
            // The host may have acknowledged newer state since it was queued, for example from
            // another full-state send, so it is checked again here.
            Integer lastAckHost = state.getACK(host);

            // Example: with seqNumber 10 a host whose last ack is 10 is skipped, while one at 6
            // gets the full state.
            if(lastAckHost >= state.getSeqNumber()) {
                continue; // host is already up to date
            }

            logger.debug("Sending full CRDT {} with context {}", nimbusID, crdt.getCausalContext().toString());
            logger.debug("Sending full state message of object {} with FULL STATE to {}", nimbusID, host);
            // The message carries the current sequence number, so when the receiver acks it the
            // host's ack jumps to that value and later rounds resume with deltas from there.
            DeltaMessage msg = new DeltaMessage(nimbusCollection, crdt, state.getSeqNumber(), myself);
            sendMessage(msg, host);
        }
    }

    /*-------------------------------------------- Timers ------------------------------------------------- */

    // Each Periodic interval, select a single random neighbor and propagate all deltas from the buffer until the
    // last seqNumber
    private void uponPropagateDeltasTimer(PropagateDeltasTimer timer, long timerID) {

        Host host = Utils.getRandomSetElement(this.connectedNeighbors);
        if(host == null){
            return;
        }
        handleDeltaPropagation(host);
    }

    // Propagates deltas to every connected neighbor
    private void uponPropagateDeltasTimerToAll(PropagateDeltasTimer timer, long timerID) {

        // Each neighbor gets its own window based on its own last ack, computed independently in
        // handleDeltaPropagation.
        for(Host host : this.connectedNeighbors){
            handleDeltaPropagation(host);
        }
    }

    /**
     * For each collection, drops buffered deltas below the smallest ack among tracked hosts, since
     * every tracked host has acknowledged past them. A collection with no acks yet is left
     * untouched.
     */
    private void uponGarbageCollectorTimer(GarbageCollectorTimer timer, long timerID) {
        for(DeltaState state: this.buffer.values()) {
            if(state.getAcks().values().isEmpty()){
                continue;
            }

            //Calculate the highest and lowest acks of the group for a object
            int highestAck = Collections.max(state.getAcks().values());
            // Example: acks {A=5, B=9} give lowestAck 5, so entries 0 to 4 are removed and 5
            // onward stay; B is still served from the buffer, and A keeps its window from 5.
            int lowestAck = Collections.min(state.getAcks().values());

            logger.debug("GC: {} {} {}", state.getCollectionID(), lowestAck, highestAck);

            // Removing through keySet removes the matching buffer entries in place.
            state.getBuffer().keySet().removeIf(seqNumber -> seqNumber < lowestAck);
        }
    }

    /*--------------------------------- Notifications ---------------------------------------- */

    private void uponNeighborUp(NeighborUp up, short protoID){
        // The peer's address is paired with this protocol's own port, not a port taken from the
        // notification.
        Host h = new Host(up.getPeer().getAddress(), this.networkPort);
        logger.info("Got new neighbor: {}", h.toString());

        // The pending.add check stops a second openConnection while one is already in progress for
        // this host.
        if(!connectedNeighbors.contains(h) && pending.add(h)) {
            openConnection(h);
        }
    }

    /**
     * Drops the host from whichever set holds it and closes the connection; an unknown host is
     * ignored.
     */
    private void uponNeighborDown(NeighborDown down, short protoID){
        Host h = new Host(down.getPeer().getAddress(), this.networkPort);
        logger.info("Neighbor down: {}", h.toString());

        if(connectedNeighbors.remove(h)) {
            closeConnection(h);
        } else if(pending.remove(h)) {
            closeConnection(h);
        }
    }

    /**
     * Storage finished merging the in-flight delta of a collection. If the merge changed state for
     * a full object id, the delta is buffered with its original sender as origin, so it is
     * forwarded to other neighbors but never back. The next queued delta is then started, and the
     * original sender is acked even when nothing changed.
     */
    private void uponStateMerge(StateMergeNotification merge, short protoID) {
        NimbusID nimbusID = new NimbusID(merge.getObjectID());
        String nimbusCollection = nimbusID.getNimbusCollection();
        boolean changed = merge.isMerged();

        // Removing here frees the collection for the next delta; a notification with no matching
        // in-flight message is ignored.
        DeltaMessage msg = this.mergingMessages.remove(nimbusCollection);
        logger.debug("RECEIVED StateMergeNotification on {} with delta {}. Changes: {}", nimbusID, msg, changed);

        if(msg == null) {
            return;
        }

        DeltaCausalCRDT delta = (DeltaCausalCRDT) msg.getDelta();
        int seqNumber = msg.getSeqNumber();

        // Collection-level ids are not re-buffered here, and a merge that changed nothing has
        // nothing new to forward.
        if(changed && nimbusID.isFullID()) {
            DeltaState crdtState = this.buffer.get(nimbusCollection);
            if(crdtState == null) {
                crdtState = new DeltaState(nimbusCollection);
                this.buffer.put(nimbusCollection, crdtState);
            }
            // Keeping msg.getOrigin() rather than myself is what lets handleDeltaPropagation skip
            // the sender.
            crdtState.putCRDT(nimbusID, delta, msg.getOrigin());
        }

        Queue<DeltaMessage> queue = this.queueMessages.get(nimbusCollection);
        if(queue != null) {
            if(!queue.isEmpty()) {
                // Someone is waiting in the queue, start merging the next message
                logger.debug("Queue was not empty, sending a state notification: {}", changed);
                // The dequeued message becomes in flight before its notification is triggered,
                // preserving the one-at-a-time rule.
                DeltaMessage next = queue.remove();
                this.mergingMessages.put(nimbusCollection, next);
                triggerNotification(new DeliverStateNotification(nimbusCollection, next.getDelta()));
            } else {
                // Queue is empty so we can erase it
                logger.debug("Queue is empty, pruning", changed);
                // An empty queue is only removed on the merge after it became empty;
                // uponDeltaMessage recreates one when needed.
                this.queueMessages.remove(nimbusCollection);
            }
        }

        logger.debug("Sending ACKMessage to {} from {}", msg.getOrigin(), nimbusID.toString());
        // The sequence number acked is the sender's sequence number from the delta message, which
        // the sender stores as this host's ack.
        AckMessage ack = new AckMessage(nimbusCollection, seqNumber, myself);
        sendMessage(ack, msg.getOrigin());
    }

    /*--------------------------------- Channel Events ---------------------------------------- */

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host {} is down, cause: {}", h, event.getCause());
        // Only hosts this protocol is tracking are cleaned up; events for unknown hosts are
        // ignored.
        if(connectedNeighbors.contains(h) || pending.contains(h)) {
            connectedNeighbors.remove(h);
            this.pending.remove(h);
            closeConnection(h);
        }
    }

    /**
     * A failure for a tracked host is retried at once by moving it back to pending and reopening,
     * and this repeats on each failure until membership reports the neighbor down.
     */
    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());

        // Retry the connection
        if(connectedNeighbors.contains(h) || pending.contains(h)) {
            // Removing from the connected set stops propagation to the host until a new connection
            // comes up.
            connectedNeighbors.remove(h);
            this.pending.add(h);
            openConnection(h);
        }
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();

        logger.trace("Host (out) {} is up", h);

        // Only a host that was pending is promoted, so a connection that comes up after
        // uponNeighborDown removed the host does not add it back.
        if(!connectedNeighbors.contains(h) && this.pending.remove(h)) {
            connectedNeighbors.add(h);
        }
    }

    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        logger.trace("Host (in) {} is up", event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
    }

    /**
     * Appends without checking for duplicates, so a host queued again in a later round before the
     * reply arrives appears twice and is handled once per entry.
     */
    private void addToPendingCRDTRequests(String collectionID, Host peer) {
        List<Host> pendingPeers = this.pendingGetCRDTs.get(collectionID);
        if(pendingPeers == null) {
            pendingPeers = new LinkedList<>();
            this.pendingGetCRDTs.put(collectionID, pendingPeers);
        }

        pendingPeers.add(peer);
    }

    /**
     * For each buffered collection, decides between sending a delta and asking for the full state
     * for one host. The delta path merges every buffered delta in the range from the host's last
     * ack up to, but not including, the current sequence number into one DeltaOORMap keyed by CRDT
     * id.
     */
    private void handleDeltaPropagation(Host host) {

        for(Map.Entry<String,DeltaState> pairState : this.buffer.entrySet()) {
            String nimbusCollection = pairState.getKey();
            DeltaState state = pairState.getValue();

            // The oldest sequence number still in the buffer; -1 takes the full-state branch.
            Integer minSeqNumber = state.getMinBufferSeqNum();
            Integer lastAckHost = state.getACK(host);

            logger.debug("Trying to propagate deltas from {} to {}", nimbusCollection, host.toString());
            logger.debug("ACK Host: {} {}", minSeqNumber, lastAckHost);

            // If the oldest kept entry is above the host's ack, for example oldest 5 and ack 3,
            // entries 3 and 4 are no longer available and the full state is requested instead.
            if(minSeqNumber != -1 && minSeqNumber <= lastAckHost) {
                // Deltas propagation

                if(lastAckHost >= state.getSeqNumber() || state.getBuffer().isEmpty()) {
                    continue;
                }

                // Construct Aggregated DeltaCRDT
                boolean changed = false;
                // We need ID for the Map, we don't care about it since it's aggregated!
                DeltaOORMap map = new DeltaOORMap(new ReplicaID(myself));
                // Example: ack 3 and seqNumber 7 aggregate entries 3 to 6, skipping those whose
                // origin is this host and those with a collection-level id.
                for(Iterator<Map.Entry<Integer,DeltaBuffer>> it = state.getBuffer().entrySet().iterator();
                    it.hasNext();) {
                    Map.Entry<Integer,DeltaBuffer> pairDelta = it.next();

                    Integer seqNumber = pairDelta.getKey();
                    DeltaCausalCRDT deltaToAdd = (DeltaCausalCRDT) pairDelta.getValue().getDelta();
                    NimbusID nimbusID = pairDelta.getValue().getNimbusID();
                    Host origin = pairDelta.getValue().getOrigin();

                    if(origin.equals(host)) {
                        // Don't send a delta back to where it came from
                        continue;
                    } else if(seqNumber < lastAckHost || seqNumber >= state.getSeqNumber()) {
                        // Delta is outside of the range to be propagated
                        continue;
                    } else if (nimbusID.isCollectionID()) {
                        // Full collection states are not aggregated
                        continue;
                    }

                    DeltaCausalCRDT prevCRDT;
                    // Deltas for the same CRDT id are folded together, so the message holds at
                    // most one entry per CRDT.
                    if((prevCRDT = map.get(nimbusID.getCRDTID())) == null) {
                        // The first delta is copied so that later mergeDelta calls change the
                        // map's entry and not the delta kept in the buffer.
                        map.put(nimbusID.getCRDTID(), (DeltaCausalCRDT) deltaToAdd.copy());
                    } else {
                        prevCRDT.mergeDelta(deltaToAdd);
                    }
                    changed = true;
                }

                // Send aggregated
                if(changed) {
                    logger.debug("Sending delta message of object {} to {}", nimbusCollection, host);

                    // Sent only when at least one delta passed the filters; the current sequence
                    // number tells the receiver what to ack, which moves this host's window past
                    // the whole range.
                    DeltaMessage msg = new DeltaMessage(nimbusCollection, map, state.getSeqNumber(), myself);
                    sendMessage(msg, host);
                }

            } else {
                // request full state
                logger.debug("Requesting full state");
                // The host is recorded before the request so the reply can find it; each round
                // that reaches here sends another GetStateRequest.
                addToPendingCRDTRequests(nimbusCollection, host);

                // The collection id is the object id, and the reply is handled by
                // uponReturnCRDTStateReply.
                GetStateRequest request = new GetStateRequest(nimbusCollection, PROTOCOL_ID);
                sendRequest(request, storageProtoID);
            }
        }
    }
}
