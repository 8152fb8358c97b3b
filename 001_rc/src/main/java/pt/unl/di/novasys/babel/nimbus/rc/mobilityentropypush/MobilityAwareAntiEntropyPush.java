/*
 * Replicates delta-based CRDT collections among the replicas of key spaces and collections: deltas
 * are pushed on a periodic timer, and acknowledgements are recorded per origin. Incoming deltas
 * are queued and handed to the storage layer. The merge result returns as a merge notification,
 * which stores any change, acknowledges the delta's origin and delivers the next queued delta.
 * Remote operation and state requests go to one replica, and pendingRemoteOps links each object id
 * to the requesting host so the answer can be routed back. When a destination has no open
 * connection, sendOrStore wraps the message for a connected neighbor whose predicted trajectory,
 * learned from flooded trajectory messages, comes within radius of the destination's inside the
 * time limit; that neighbor buffers it until it connects. The pending and connectedNeighbors sets
 * are driven by membership notifications and TCP channel events, and every direct send decision
 * reads them.
 */
package pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.messages.StoreForwardMessage;
import pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.messages.TrajectoryMessage;
import pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.temp.Trajectory;
import pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.temp.TrajectoryNotification;
import pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.timers.GarbageCollectorTimer;
import pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.timers.PropagateDeltasTimer;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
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
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.Coordinates;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusCRDT;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

/**
 * Extends NimbusReplicationCore, which supplies storage, pendingRemoteOps, pendingGetCRDTs and the
 * delta queue helpers used throughout this class.
 */
public class MobilityAwareAntiEntropyPush extends NimbusReplicationCore {
	public final static String PROTOCOL_NAME = "MobilityAwareAntiEntropyPush";
	private static final Logger logger = LogManager.getLogger(MobilityAwareAntiEntropyPush.class);
	
	/**
	 * Distance threshold compared against Coordinates.haversineDistance between two predicted
	 * positions, with a default of 100 from the radiusMeters property.
	 */
	private double radius;
	/**
	 * Look-ahead window, compared with offsets from System.currentTimeMillis, beyond which
	 * predicted positions are ignored; the default is 10000.
	 */
	private double timeLimit;
	/**
	 * This node's latest predicted trajectory, replaced wholesale by each trajectory notification
	 * and flooded to neighbors; encounter checks here do not read it.
	 */
	private List<Trajectory> nextPositions;
	/**
	 * Latest trajectory per origin host; a newer message from the same origin overwrites the older
	 * one. sendOrStore reads it for both the destination and each candidate relay.
	 */
	private Map<Host, List<Trajectory>> neighborsNextPositions;
	/**
	 * Messages held on behalf of other hosts, one FIFO queue per destination, drained when an
	 * outgoing connection to that destination comes up.
	 */
	private Map<Host, Queue<ProtoMessage>> forwardBuffer;
	/**
	 * Hosts with a connection attempt in flight; a host leaves this set on OutConnectionUp or
	 * OutConnectionFailed.
	 */
	private Set<Host> pending;
	/**
	 * Hosts with an established outgoing connection; isConnected and every direct-versus-relay
	 * decision read this set.
	 */
	private Set<Host> connectedNeighbors;
	
	/**
	 * Seeded from the clock, so the random send order in propagateMessage differs between runs.
	 */
	private final Random r = new Random(System.currentTimeMillis());
	
	/**
	 * maxHops bounds which trajectory messages are accepted; minGCAcks is handed to the storage
	 * garbage collection on each GC timer.
	 */
	private int maxHops, minGCAcks;
	private long gcTimeout, propagateTimeout;
	/**
	 * Channel port, reused to rebuild neighbor hosts from bare peer addresses, so every neighbor
	 * is expected to listen on this same port.
	 */
	private int port;
		
	public MobilityAwareAntiEntropyPush(Peer myself, Properties properties)
			throws IOException, HandlerRegistrationException {
		super(PROTOCOL_NAME, myself);
		nextPositions = new LinkedList<>();
		neighborsNextPositions = new HashMap<>();
		forwardBuffer = new HashMap<>();

		// Property defaults: radius 100, time limit 10000, maxHops 3, minGCAcks 1, gcTimeout 8000
		// ms, propagateTimeout 4000 ms.
		radius = Double.parseDouble(properties.getProperty("NimbusReplicationCore.Mobility.radiusMeters", "100"));
		timeLimit = Double.parseDouble(properties.getProperty("NimbusReplicationCore.Mobility.timeLimit", "10000"));
		pending = new HashSet<>();
		connectedNeighbors = new HashSet<>();

		maxHops = Integer.parseInt(properties.getProperty("NimbusMetadata.maxHops", "3"));
		minGCAcks = Integer.parseInt(properties.getProperty("NimbusReplicationCore.minGCAcks", "1"));
		gcTimeout = Long.parseLong(properties.getProperty("NimbusReplicationCore.gcTimeout", "8000"));
		propagateTimeout = Long.parseLong(properties.getProperty("NimbusReplicationCore.propagateTimeout", "4000"));

		String address = properties.getProperty("NimbusReplicationCore.channel.address");
		// The channel address falls back to the peer's own address when the property is unset.
		if(address == null)
			address = myself.getAddress().getHostAddress();
		
		// The port property has no default; if it is missing, Integer.parseInt(null) throws
		// NumberFormatException and construction fails.
		String port = properties.getProperty("NimbusReplicationCore.channel.port");
		this.port = Integer.parseInt(port);
		
		Properties channelProps = new Properties();
		channelProps.setProperty("address", address);
		channelProps.setProperty("port", port);
		int channelId = createChannel("TCPChannel", channelProps);
		
		// -------------- Requests ------------
		registerRequestHandler((short) 449, this::uponPropagateCRDTRequest);
		registerRequestHandler((short) 620, this::uponRemoteOperationRequest);
		registerRequestHandler((short) 621, this::uponRemoteStateRequest);
		
		// ------------------ Replies ----------
		registerReplyHandler((short) 627, this::uponGetCollectionReply);
		registerReplyHandler((short) 625, this::uponRemoteOperationDeliverReply);
		registerReplyHandler((short) 626, this::uponRemoteStateDeliverReply);
		
		// -------------- Notifications -------
		subscribeNotification((short) 723, this::uponMergeNotification);
		subscribeNotification((short) 652, this::uponReplicasModification);
		subscribeNotification((short) 650, this::uponReplicaUnitUp);
		subscribeNotification((short) 656, this::uponReplicaUnitDown);
		// Trajectory notifications carry this node's own predicted positions; they are handled by
		// uponTrajectoryNotification.
		subscribeNotification(TrajectoryNotification.NOTIFICATION_ID, this::uponTrajectoryNotification);

		// --------------- Timers --------------
		registerTimerHandler(PropagateDeltasTimer.TIMER_ID, this::uponPropagateDeltasTimer);
		registerTimerHandler(GarbageCollectorTimer.TIMER_ID, this::uponGarbageCollectorTimer);
		
		// --------------- Messages ------------
		registerMessageSerializer(channelId, AckMessage.MSG_CODE, AckMessage.serializer);
		// Every message type this class sends gets a serializer on the single TCP channel,
		// including StoreForwardMessage, which carries another message inside it.
		registerMessageSerializer(channelId, DeltaMessage.MSG_CODE, DeltaMessage.serializer);
		registerMessageSerializer(channelId, RemoteOperationMessage.MSG_CODE, RemoteOperationMessage.serializer);
		registerMessageSerializer(channelId, RemoteOperationResultMessage.MSG_CODE, RemoteOperationResultMessage.serializer);
		registerMessageSerializer(channelId, RemoteStateMessage.MSG_CODE, RemoteStateMessage.serializer);
		registerMessageSerializer(channelId, RemoteStateResultMessage.MSG_CODE, RemoteStateResultMessage.serializer);
		registerMessageSerializer(channelId, TrajectoryMessage.MSG_CODE, TrajectoryMessage.serializer);
		registerMessageSerializer(channelId, StoreForwardMessage.MSG_CODE, StoreForwardMessage.serializer);
		
		registerMessageHandler(channelId, AckMessage.MSG_CODE, this::uponAckMessage);
		registerMessageHandler(channelId, DeltaMessage.MSG_CODE, this::uponDeltaMessage);
		registerMessageHandler(channelId, RemoteOperationMessage.MSG_CODE, this::uponRemoteOperationMessage);
		registerMessageHandler(channelId, RemoteOperationResultMessage.MSG_CODE, this::uponRemoteOperationResultMessage);
		registerMessageHandler(channelId, RemoteStateMessage.MSG_CODE, this::uponRemoteStateMessage);
		registerMessageHandler(channelId, RemoteStateResultMessage.MSG_CODE, this::uponRemoteStateResultMessage);
		registerMessageHandler(channelId, TrajectoryMessage.MSG_CODE, this::uponTrajectoryMessage);
		registerMessageHandler(channelId, StoreForwardMessage.MSG_CODE, this::uponStoreForwardMessage);
		
		// ----------------- Channel events ----------
        registerChannelEventHandler(channelId, (short) 3, this::uponOutConnectionDown);
        // These channel events, together with the membership notifications below, keep pending and
        // connectedNeighbors current.
        registerChannelEventHandler(channelId, (short) 4, this::uponOutConnectionFailed);
        registerChannelEventHandler(channelId, (short) 5, this::uponOutConnectionUp);
        
        subscribeNotification((short) 401, this::uponNeighborUp);
        subscribeNotification((short) 402, this::uponNeighborDown);
	}
	
	@Override
	public void init(Properties props) throws HandlerRegistrationException, IOException {
		// Both timers first fire after one full period and then repeat, so no propagation or
		// collection happens right at start-up.
		setupPeriodicTimer(new GarbageCollectorTimer(), gcTimeout, gcTimeout);
		setupPeriodicTimer(new PropagateDeltasTimer(), propagateTimeout, propagateTimeout);
	}
	
	//------------------------ Messages---------------
	
	private void uponAckMessage(AckMessage msg, Host sender, short protoID, int cID) {
		// The ack is credited to the origin carried inside the message, not to the direct sender,
		// because the ack may have arrived through a store-and-forward relay.
		int ackSeqNumber = msg.getSeqNumber();
		NimbusID nimbusID = msg.getNimbusID();
		String keySpaceID = nimbusID.getKeySpaceID();
		String collectionID = nimbusID.getCollectionID();
		Host origin = msg.getOrigin();
		logger.debug("ACK: {} {} {}", origin.toString(), ackSeqNumber, nimbusID.toString());
		DeltaState state = storage.getDeltaState(keySpaceID, collectionID);
		state.updateAcks(origin, ackSeqNumber);
	}
	
	private void uponDeltaMessage(DeltaMessage msg, Host sender, short protoID, int cID) {
		logger.debug("Remote delta message message on {}", msg.getNimbusID());
		NimbusID nimbusID = msg.getNimbusID();
		DeltaCausalCRDT delta = msg.getDelta();

		// Queued before delivery so that uponMergeNotification can match the merge result to this
		// message and recover its sequence number and origin for the ack.
		addToQueue(nimbusID, msg);
		
		logger.debug("Sending state notification to storage layer with {} {} from {}", nimbusID, msg.getSeqNumber(), msg.getOrigin().toString());
		// The delta goes to the storage layer for merging; the outcome comes back as a
		// MergeNotification.
		triggerNotification(new DeliverStateNotification(nimbusID.toString(), delta));
	}
	
	private void uponRemoteOperationMessage(RemoteOperationMessage msg, Host sender, short protoID, int cID) {
		ExecuteOperationRequest request = new ExecuteOperationRequest(msg.getNimbusID(), msg.getOperation());
		
		logger.debug("Remote operation message on {} and {}", request.getNimbusID(), msg.getOperation());
		// Keyed by object id; uponRemoteOperationDeliverReply removes this entry to find the host
		// to answer.
		pendingRemoteOps.put(msg.getNimbusID(), sender);
		sendRequest(request, NimbusConstants.NIMBUS_PROTO_ID);
	}

	private void uponRemoteOperationResultMessage(RemoteOperationResultMessage msg, Host sender, short protoID, int cID) {
		// A result from a remote replica is handed unchanged, as a reply, to the layer above.
		RemoteOperationReply reply = new RemoteOperationReply(msg.getNimbusID(), msg.getStatus(), msg.getCRDT(), msg.getMessage());
		sendReply(reply, NimbusConstants.NIMBUS_PROTO_ID);
	}
	
	private void uponRemoteStateMessage(RemoteStateMessage msg, Host sender, short protoID, int cID) {
		logger.debug("Remote state message on {}", msg.getNimbusID());
		GetReplicationUnitRequest request = new GetReplicationUnitRequest(msg.getNimbusID());
		// Same routing as for remote operations; uponRemoteStateDeliverReply consumes this entry.
		pendingRemoteOps.put(msg.getNimbusID(), sender);
		sendRequest(request, NimbusConstants.NIMBUS_PROTO_ID);
	}
	
	private void uponRemoteStateResultMessage(RemoteStateResultMessage msg, Host sender, short protoID, int cID) {
		RemoteStateReply reply = new RemoteStateReply(msg.getNimbusID(), msg.getCollections());
		sendReply(reply, NimbusConstants.NIMBUS_PROTO_ID);
	}
	
	private void uponTrajectoryMessage(TrajectoryMessage msg, Host sender, short protoID, int cID) {
		// A message whose hop count exceeds maxHops is dropped before it is stored or relayed;
		// with the default 3, a count of 3 is still accepted and 4 is not.
		if(msg.getHopCount() > maxHops) return;
		// Keyed by the original origin, not by the relaying sender, so a trajectory relayed over
		// several hops still updates its origin's entry.
		neighborsNextPositions.put(msg.getOrigin(), msg.getTrajectory());
		// Relayed to every connected neighbor except the one it came from and this node itself.
		propagateMessage(msg, sender, myself.getHost());
	}
	
	private void uponStoreForwardMessage(StoreForwardMessage msg, Host sender, short protoID, int cID) {
		// Here this node acts as the relay: the wrapped message is buffered for its destination
		// and flushed at once if a connection to it is already open; otherwise it waits for
		// uponOutConnectionUp.
		addToForwardBuffer(msg.getDestination(), msg.getMessage());
		if(isConnected(msg.getDestination()))
			checkStoreForwardBuffer(msg.getDestination());
	}
	
	// ---------------- Request ---------------------
	
	void uponPropagateCRDTRequest(PropagateCRDTRequest request, short protoID) {
		// Records a locally produced CRDT in its collection's delta state, with this node as
		// origin, so the propagation timer can push it; a non-delta CRDT is rejected before
		// anything is stored.
		NimbusID nimbusID = new NimbusID(request.getObjectID());
		String keySpaceID = nimbusID.getKeySpaceID();
		String collectionID = nimbusID.getCollectionID();
			
		if(request.getNimbusCRDT().getCRDT().getType().getFlavor() != CRDTsTypes.FLAVOR.DELTA) {
			logger.error("CRDT passed to replication core is not delta-based!");
			return;
		}
	
		NimbusCRDT nimbusCRDT = request.getNimbusCRDT(); 
		DeltaState crdtState = storage.getDeltaState(keySpaceID, collectionID);
			
		crdtState.putCRDT(nimbusID, (DeltaCausalCRDT) nimbusCRDT.getCRDT(), myself.getHost());
	}
	
	void uponRemoteOperationRequest(RemoteOperationRequest request, short protoID) {
		logger.debug("Remote operation request on {}", request.getNimbusID());
		RemoteOperationMessage msg = new RemoteOperationMessage(request.getNimbusID(), request.getOperation());
		
		// The operation goes to the single replica that storage returns for the collection; if
		// there is none, or no connection to it, nothing is sent.
		ReplicaID replica = storage.getReplicaFrom(msg.getNimbusID().getKeySpaceID(), msg.getNimbusID().getCollectionID());
		
		if(replica == null) 
			return;

		logger.debug("Remote operation request on {} to {}", request.getNimbusID(), replica.toString());
		sendIfConnected(msg, replica.getHost());
	}

	void uponRemoteStateRequest(RemoteStateRequest request, short protoID) {
		logger.debug("Remote status request on {}", request.getNimbusID());
		
		NimbusID nimbusID = request.getNimbusID();
		RemoteStateMessage msg = new RemoteStateMessage(nimbusID);
		ReplicaID replica = null;
		
		// A key-space-level id is sent to a replica of the whole key space; otherwise it goes to a
		// replica of the specific collection.
		if(nimbusID.isKeySpaceID()) {
			replica = storage.getReplicaFrom(nimbusID.getKeySpaceID());
		} else {
			replica = storage.getReplicaFrom(nimbusID.getKeySpaceID(), nimbusID.getCollectionID());
		}
		
		if(replica == null) 
			return;
		
		logger.debug("Remote status request on {} to {}", request.getNimbusID(), replica);
		sendIfConnected(msg, replica.getHost());
	}
		
	//---------------------- Replies ------------------
	
	void uponGetCollectionReply(GetCollectionReply reply, short protoID) {
		// Answers the hosts waiting in pendingGetCRDTs for this collection with its full state
		// rather than with deltas.
		NimbusID nimbusID = new NimbusID(reply.getObjectID());
		String keySpaceID = nimbusID.getKeySpaceID();
		String collectionID = nimbusID.getCollectionID();
		
		// A null collection clears the waiting hosts without sending anything to them.
		if(reply.getCollection() == null) {		// collection didnt exist in above layer
			logger.debug("Collection didn't exist in upper layer!");
			pendingGetCRDTs.remove(nimbusID);
			return;
		}

		if(reply.getCollection().getDelta().getType().getFlavor() != CRDTsTypes.FLAVOR.DELTA) {
			logger.error("Didn't receive delta-based crdt!");
			return;
		}

		NimbusDelta nimbusCRDT = reply.getCollection();
		
		logger.debug("Got FULL STATE reply from {}", nimbusID);
		List<Host> pendingBuffer = pendingGetCRDTs.remove(nimbusID);
		
		// Nothing to do when no host was waiting for this object.
		if(pendingBuffer == null)
			return;

		DeltaState state = storage.getDeltaState(keySpaceID, collectionID);
		
		for(Host host: pendingBuffer) {
			Integer lastAckHost = state.getACK(host);
			logger.debug("{} {} {}", host.toString(), lastAckHost, state.getSeqNumber());
			// Example: with a local seqNumber of 7, a host that acked 5 gets the full state tagged
			// 7, while a host that acked 7 is skipped.
			if(lastAckHost < state.getSeqNumber()) {
				logger.warn("Sending full CRDT {} with context {} to {}", nimbusID, nimbusCRDT.getDelta().getCausalContext().toString(), host);
				logger.debug("Sending full state message of object {} with FULL STATE to {}", nimbusID, host);
				DeltaMessage msg = new DeltaMessage(nimbusID, nimbusCRDT.getDelta(), state.getSeqNumber(), myself.getHost());
				// Goes through sendOrStore, so a waiting host without a direct connection can
				// still be reached through a relay.
				sendOrStore(msg, host);
			}
		}
	}
	
	void uponRemoteOperationDeliverReply(ExecuteOperationReply reply, short protoID) {
		NimbusID nimbusID = reply.getNimbusID();
		CommonOperationStatus status = reply.getStatus();
		DeltaCausalCRDT crdt = reply.getCRDT();
		String message = reply.getMessage();
		// Removing the entry consumes it, so the result goes only to the host recorded by
		// uponRemoteOperationMessage; a reply with no entry is ignored.
		Host sender = pendingRemoteOps.remove(nimbusID);
		
		if(sender == null)
			return;

		logger.debug("Sending remote operation reply {} {} {} {}", reply.getNimbusID(), status, reply.getCRDT(), message);
		RemoteOperationResultMessage msg = new RemoteOperationResultMessage(nimbusID, status, crdt, message);
		sendIfConnected(msg, sender);
	}
	
	void uponRemoteStateDeliverReply(GetReplicationUnitReply reply, short protoID) {
		logger.debug("Get replication unit reply on {} with collections {}", reply.getNimbusID(), reply.getCollections().keySet());
		NimbusID nimbusID = reply.getNimbusID();
		Map<String, DeltaOORMap> collections = reply.getCollections();
		// Same consume-once routing as for operation results, answering the host recorded by
		// uponRemoteStateMessage.
		Host sender = pendingRemoteOps.remove(nimbusID);
		
		if(sender == null)
			return;
		
		RemoteStateResultMessage msg = new RemoteStateResultMessage(nimbusID, collections);
		sendIfConnected(msg, sender);
	}
	
	//----------------- Timers ---------
	
	private void uponPropagateDeltasTimer(PropagateDeltasTimer timer, long timerID) {
		// Each round pushes deltas in two layers: first to one random other replica of the key
		// space when this node replicates it, then to every other replica of each collection this
		// node replicates.
		Map<String, ReplicationCoreKeySpace> keySpaces = storage.getKeySpaces();
	
		for(Map.Entry<String, ReplicationCoreKeySpace> keySpacePair: keySpaces.entrySet()) {
			String keySpaceID = keySpacePair.getKey();
			ReplicationCoreKeySpace keySpace = keySpacePair.getValue();

			// randomExcept leaves this node out; when this node does not replicate the key space,
			// the destination is null and only the collection layer runs.
			ReplicaID keySpaceDestination = keySpace.isReplica(myself) ? NimbusUtils.randomExcept(keySpace.getReplicas(), this.myself) : null;
			
			logger.debug("Propagating keySpace {} deltas to {}", keySpaceID, keySpaceDestination);
			
			for(Map.Entry<String, ReplicationCoreCollection> collectionPair: keySpace.getCollections().entrySet()) {
				String collectionID = collectionPair.getKey();
				NimbusID nimbusCollectionID = new NimbusID(keySpaceID, collectionID);
				ReplicationCoreCollection collection = collectionPair.getValue();
				
				if(keySpaceDestination != null) {
					// handleDeltaPropagation builds what this host still needs from the
					// collection's delta state; a null result means nothing is sent.
					DeltaMessage msg = handleDeltaPropagation(nimbusCollectionID, keySpaceDestination.getHost(), collection.getDeltaState());
					
					if(msg != null)
						sendOrStore(msg, keySpaceDestination.getHost());
				}
				
				if(!collection.isReplica(myself))
					continue;
				
				List<ReplicaID> validTargets = new ArrayList<>(collection.getReplicas().size());
				validTargets.addAll(collection.getReplicas());
                // Example: collection replicas {self, A, B, C} with key-space destination A leave
                // targets B and C, so A is not sent the same collection twice in one round.
                validTargets.remove(keySpaceDestination);	// Remove keySpaceDestination (if there is one)
                validTargets.remove(this.myself);
                
                logger.debug("Propagating collection {} deltas to {}", nimbusCollectionID, validTargets);
                
				// The loop ends only because NimbusUtils.randomAndRemove shrinks validTargets;
				// each chosen replica gets one delta attempt per round.
				while(!validTargets.isEmpty()) {	
					Peer collectionDestination = NimbusUtils.randomAndRemove(validTargets).getHost();
		            DeltaMessage msg = handleDeltaPropagation(nimbusCollectionID, collectionDestination, collection.getDeltaState());
		            
		            if(msg != null) 
		               sendOrStore(msg, collectionDestination);
				}
			}
		}
	}
	
	private void uponGarbageCollectorTimer(GarbageCollectorTimer timer, long timerID) {
		// Garbage-collect stored deltas, using the minimum number of acks
		storage.garbageCollectDeltas(minGCAcks);
	}
	
	
	//----------------- Notifications --------
	private void uponReplicasModification(ReplicasModificationNotification notification, short protoID) {
		// A replica-set change replaces the stored replicas wholesale, at key-space level when the
		// whole key space is replicated and otherwise for the one collection.
		String keySpaceID = notification.getKeySpaceID();
		Set<ReplicaID> replicas = notification.getReplicas();
		logger.debug("Replica unit modification {} {} {}", keySpaceID, notification.getCollectionID(), replicas);
		
		if(notification.isReplicatingKeySpace()) {
			storage.replaceReplicas(keySpaceID, replicas);
		} else {
			String collectionID = notification.getCollectionID();
			storage.replaceReplicas(keySpaceID, collectionID, replicas);
		}
	}
	
	private void uponReplicaUnitUp(ReplicationUnitUpNotification notification, short protoID) {
		// Unlike uponReplicasModification, this adds the new replicas to those already known
		// instead of replacing them.
		String keySpaceID = notification.getKeySpaceID();
		Set<ReplicaID> newReplicas = notification.getReplicas();
		logger.debug("Replica unit up {} {} {}", keySpaceID, notification.getCollectionID(), newReplicas);
		
		if(notification.isReplicatingKeyspace()) {
			storage.addReplicas(keySpaceID, newReplicas);
		} else {
			String collectionID = notification.getCollectionID();
			storage.addReplicas(keySpaceID, collectionID, newReplicas);
		}
	}
	
	private void uponReplicaUnitDown(ReplicationUnitDownNotification notification, short protoID) {
		String keySpaceID = notification.getKeySpaceID();
		logger.debug("Replica unit down {} {} {}", keySpaceID, notification.getCollectionID());
		
		// When the notification covers the key space, the whole key space is removed from storage;
		// otherwise only the named collection is removed.
		if(notification.isReplicatingKeyspace()) {
			storage.removeKeySpace(keySpaceID);
		} else {
			String collectionID = notification.getCollectionID();
			storage.removeCollection(keySpaceID, collectionID);
		}
	}
	
	private void uponMergeNotification(MergeNotification merge, short protoID) {
		// Completes the handling of a delta that uponDeltaMessage queued and sent for merging.
		NimbusID nimbusID = new NimbusID(merge.getObjectID());
		String keySpaceID = nimbusID.getKeySpaceID();
		String collectionID = nimbusID.getCollectionID();
		boolean changed = merge.isMerged();
		NimbusDelta delta = merge.getResultingMerge();
		DeltaMessage mergedMsg = removeFromQueue(nimbusID);
		
		logger.debug("RECEIVED StateMergeNotification on {} with delta {}. Changes: {}", nimbusID, mergedMsg, changed);
		
		// Without a queued message there is no origin or sequence number to acknowledge, so the
		// notification is ignored.
		if(mergedMsg == null)
			return;

		int seqNumber = mergedMsg.getSeqNumber();

		if(changed) {		// only write if crdt changed
			// Only a merge that changed the CRDT is written, recorded with the delta's origin as
			// its source.
			DeltaState crdtState = storage.getDeltaState(keySpaceID, collectionID);
			crdtState.putCRDT(nimbusID, delta.getDelta(), mergedMsg.getOrigin());
		}
		
		logger.debug("Sending ACKMessage to {} from {}", mergedMsg.getOrigin(), nimbusID.toString());
		// The ack is sent even when nothing changed, so the origin still learns that this replica
		// holds its sequence number.
		AckMessage ack = new AckMessage(nimbusID, seqNumber, myself.getHost());
		sendOrStore(ack, mergedMsg.getOrigin());
		
		// The next queued delta for the same object, if any, goes to the storage layer now that
		// this merge is finished.
		DeltaMessage toMergeMsg = pollFromQueue(nimbusID);
		if(toMergeMsg != null)
			triggerNotification(new DeliverStateNotification(nimbusID.toString(), toMergeMsg.getDelta()));
	}

	private void uponTrajectoryNotification(TrajectoryNotification notification, short protoID) {
		// Replaces this node's predicted trajectory and floods it to all connected neighbors,
		// which store it under this host and relay it further.
		nextPositions = notification.getTrajectory();
		TrajectoryMessage msg = new TrajectoryMessage(nextPositions, myself.getHost());
		propagateMessage(msg);
	}
	
	// ------------- Neighbors ------------
	
	private void uponNeighborUp(NeighborUp up, short protoID) {
		// The neighbor host is built from the peer's address plus this node's channel port.
		Host h = new Host(up.getPeer().getAddress(), port);
		logger.info("Got neighbor: " + h.toString());

		// A connection is opened only when the host is neither connected nor already pending, so
		// repeated NeighborUp events do not open duplicate connections.
		if(!connectedNeighbors.contains(h)) {
			if(pending.add(h)) {
				openConnection(h);
			}
		}
	}

	private void uponNeighborDown(NeighborDown down, short protoID) {
		Host h = new Host(down.getPeer().getAddress(), port);
		logger.info("Neighbor down: {}", h.toString());
		// The connection is closed whether the host was connected or still pending; an unknown
		// host is ignored.
		if(connectedNeighbors.remove(h)) {
			closeConnection(h);
		} else if (pending.remove(h)) {
			closeConnection(h);
		}
	}
	
	// ------------- Channel Events------------
	private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host {} is down, cause: {}", h, event.getCause());
       	// Once the host leaves connectedNeighbors, later sends to it go through sendOrStore relays
       	// or are dropped by sendIfConnected.
       	connectedNeighbors.remove(h);
       	closeConnection(h);
    }
    
    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());
        // A failure clears both sets, so a later NeighborUp can try to connect again.
        connectedNeighbors.remove(h);
        pending.remove(h);
    }
    
    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);
        pending.remove(h);
        connectedNeighbors.add(h);
       	// Any messages that other nodes relayed here for this host are flushed as soon as the
       	// connection is up.
       	checkStoreForwardBuffer(h);
    }
    
    // ---------------- Auxiliary functions -------------
    
	private void sendIfConnected(ProtoMessage msg, Host destination) {
		// The destination is rebuilt with this node's channel port, so only its address matters;
		// when no connection exists, the message is dropped rather than buffered.
		Host temp = new Host(destination.getAddress(), port);
		if(!isConnected(temp))
			return;

		logger.debug("Sending message to {} with {}", temp, msg);
		sendMessage(msg, temp);
		
	}

	// Sends directly if connected; otherwise hands the message to a neighbor expected to meet the destination
	private void sendOrStore(ProtoMessage forwardMessage, Host destination) {		
		// Example: destination D is not connected and neighbor N is. If D's and N's trajectories
		// put them within radius at the same index inside timeLimit, the message goes to N,
		// wrapped for D. With no known trajectory for D, or no neighbor that qualifies, the
		// message is neither sent nor kept.
		if(!isConnected(destination)) {
			List<Trajectory> destinationTrajectory = neighborsNextPositions.get(destination);

			for(Host neighbor: connectedNeighbors) {
				List<Trajectory> neighborTrajectory = neighborsNextPositions.get(neighbor);
				long timeEncounter = willEncounterWithin(destinationTrajectory, neighborTrajectory);
				
				if(timeEncounter != -1) {
					StoreForwardMessage msg = new StoreForwardMessage(destination, forwardMessage);
					// Only the first qualifying neighbor, in the set's iteration order, gets the
					// message.
					sendMessage(msg, neighbor);
					break;
				}
			}
		} else {
			sendMessage(forwardMessage, destination);
		}
	}
	
	private void addToForwardBuffer(Host host, ProtoMessage msg) {
		// Queues are created lazily per destination and keep the arrival order.
		Queue<ProtoMessage> queue = forwardBuffer.get(host);
		
		if(queue == null) {
			queue = new LinkedList<>();
			forwardBuffer.put(host, queue);
		}
		
		queue.add(msg);
	}

	private boolean isConnected(Host destination) {
		return connectedNeighbors.contains(destination);
	}

	private void propagateMessage(ProtoMessage msg, Host... targetsToRemove) {
		// Copied so that removing excluded hosts and drawing random ones leaves connectedNeighbors
		// untouched.
		ArrayList<Host> validTargets = new ArrayList<>(connectedNeighbors);
		for(Host peer: targetsToRemove) 
			validTargets.remove(peer);

		while(!validTargets.isEmpty()) {	
			// Each remaining neighbor gets the message exactly once, in random order.
			sendMessage(msg, validTargets.remove(r.nextInt(validTargets.size())));
		}
	}
	
	private void checkStoreForwardBuffer(Host neighbor) {
		Queue<ProtoMessage> buffer = forwardBuffer.get(neighbor);
		if(buffer == null)
			return;
		// Removing through the iterator empties the queue as it sends; the empty queue stays in
		// the map.
		Iterator<ProtoMessage> it = buffer.iterator();
		
		while(it.hasNext()) {
			ProtoMessage msg = it.next();
			sendMessage(msg, neighbor);
			it.remove();
		}	
	}

	// ---------------------------------------- Mobility functions ---------------
	
	/**
	 * Returns the time in milliseconds until pathA and pathB are expected to be
	 * within the radius of each other, considering only positions within the time limit.
	 * Returns -1 if they do not meet.
	 */
	public long willEncounterWithin(List<Trajectory> pathA, List<Trajectory> pathB) {
		// A missing trajectory for either host counts as no encounter.
		if (pathA == null || pathB == null) {
			return -1;
		}
		// Positions are compared index by index, only up to the shorter list, and only pathA's
		// timestamps are checked against the clock.
		int size = Math.min(pathA.size(), pathB.size());
		long currentTime = System.currentTimeMillis();
		for (int i = 0; i < size; i++) {
			Trajectory posA = pathA.get(i);
			Trajectory posB = pathB.get(i);

			// Example with timeLimit 10000 at time T: A's timestamps are T-500, T+2000 and
			// T+12000. Index 0 is in the past and skipped; index 1 returns 2000 if within radius;
			// otherwise index 2 lies beyond T+10000 and ends the search with -1.
			if (posA.getTimestamp() < currentTime) {
				continue;
			}

			if (posA.getTimestamp() > currentTime + timeLimit) {
				return -1;
			}

			if (Coordinates.haversineDistance(posA.getPosition(), posB.getPosition()) <= radius) {
				return posA.getTimestamp() - currentTime;
			}
		}
		return -1;
	}
}
