/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.rc.commons.notifications.state.DeliverVersionVectorNotification;
import pt.unl.di.novasys.babel.rc.commons.notifications.state.StateMergeNotification;
import pt.unl.di.novasys.babel.rc.commons.notifications.state.VersionVectorChangesNotification;
import pt.unl.di.novasys.babel.rc.commons.replies.state.replies.ReturnStateReply;
import pt.unl.di.novasys.babel.rc.commons.requests.state.requests.GetStateRequest;
import pt.unl.di.novasys.babel.rc.commons.requests.state.requests.PropagateStateRequest;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMatrix;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.ObjectDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.UnitNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedCreateStructOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateCollectionReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateKeySpaceReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteObjectReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteStatusReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ModifyCollectionReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ModifyCollectionRequest;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConstants;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.core.replies.ExecuteOperationReply;
import pt.unl.fct.di.novasys.nimbus.utils.core.replies.GetReplicationUnitReply;
import pt.unl.fct.di.novasys.nimbus.utils.core.requests.RemoteOperationRequest;
import pt.unl.fct.di.novasys.nimbus.utils.core.requests.RemoteStateRequest;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicasModificationNotification;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicationUnitUpNotification;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.notifications.DeliverStateNotification;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.notifications.MergeNotification;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies.GetCollectionReply;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies.RemoteOperationReply;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies.RemoteStateReply;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.ExecuteOperationRequest;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.GetCollectionRequest;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.GetReplicationUnitRequest;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.PropagateCRDTRequest;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusCRDT;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

/**
 * The store, plain: keyspaces of collections, each collection a map of CRDTs. Every top-level
 * object of a collection is a map; an object named "A/b" lives inside map A under key b. Each local
 * change goes to the replication core (protocol 760) as a delta of its top-level object, both as
 * PropagateStateRequest and PropagateCRDTRequest: the core handles the one it registered. Deltas
 * the core delivers are merged and answered with the merge notification that core expects.
 *
 * Partial replication: property nimbus.replicas names the nodes (address:port of their cores) that
 * replicate the keyspace, nimbus.replicas.COLLECTION those of one collection (default: the
 * keyspace's); with neither, every node replicates everything. Operations and reads on a collection
 * this node does not replicate go through the core to a replica.
 */
public class Nimbus extends GenericProtocol {

    public static final short PROTOCOL_ID = NimbusConstants.NIMBUS_PROTO_ID;
    public static final String PROTOCOL_NAME = "Nimbus";
    private static final short CORE = 760;

    private static final Logger logger = LogManager.getLogger(Nimbus.class);

    private final ReplicaID me;
    private final Properties props;
    /** keyspace → collection → data; a collection known here but replicated elsewhere maps to null. */
    private final Map<String, Map<String, DeltaOORMap>> keySpaces = new HashMap<>();
    /** Application requests waiting for the answer of a remote replica. */
    private final Map<NimbusID, Queue<Pending>> remote = new HashMap<>();

    private record Pending(short source, String opID, String collectionID, CommonOperation operation) {
    }

    private record Result(CommonOperationStatus status, String message, GenericCRDT value) {
    }

    public Nimbus(Peer myself, Properties props) {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.me = new ReplicaID(myself);
        this.props = props;
    }

    @Override
    public void init(Properties ignored) throws HandlerRegistrationException {
        registerRequestHandler(CreateKeySpaceRequest.REQUEST_ID, this::uponCreateKeySpace);
        registerRequestHandler(CreateCollectionRequest.REQUEST_ID, this::uponCreateCollection);
        registerRequestHandler(ModifyCollectionRequest.REQUEST_ID, this::uponModifyCollection);
        registerRequestHandler(ExecuteRequest.REQUEST_ID, this::uponExecute);
        registerRequestHandler(GetStateRequest.REQUEST_ID, this::uponGetState);
        registerRequestHandler(GetCollectionRequest.REQUEST_ID, this::uponGetCollection);
        registerRequestHandler(ExecuteOperationRequest.REQUEST_ID, this::uponExecuteOperation);
        registerRequestHandler(GetReplicationUnitRequest.REQUEST_ID, this::uponGetReplicationUnit);
        registerReplyHandler(RemoteOperationReply.REPLY_ID, this::uponRemoteOperationReply);
        registerReplyHandler(RemoteStateReply.REPLY_ID, this::uponRemoteStateReply);
        subscribeNotification(pt.unl.di.novasys.babel.rc.commons.notifications.state.DeliverStateNotification.NOTIFICATION_ID,
                this::uponDeliverState);
        subscribeNotification(DeliverStateNotification.NOTIFICATION_ID, this::uponDeliverNimbusState);
        subscribeNotification(DeliverVersionVectorNotification.NOTIFICATION_ID, this::uponDeliverVersionVector);
    }

    /* ------------------------------ Application requests ------------------------------ */

    private void uponCreateKeySpace(CreateKeySpaceRequest request, short source) {
        String ks = request.getKeySpaceID();
        boolean created = !keySpaces.containsKey(ks);
        if (created)
            learnKeySpace(ks);
        sendReply(new CreateKeySpaceReply(ks, created ? CommonOperationStatus.OK : CommonOperationStatus.ERROR,
                created ? "Keyspace " + ks + " created" : "Keyspace " + ks + " exists"), source);
    }

    private void uponCreateCollection(CreateCollectionRequest request, short source) {
        String ks = request.getKeySpaceID(), coll = request.getCollectionID();
        Map<String, DeltaOORMap> collections = keySpaces.get(ks);
        String error = collections == null ? "Unknown keyspace " + ks
                : collections.containsKey(coll) ? "Collection " + coll + " exists" : null;
        if (error == null)
            learnCollection(ks, coll, false);
        sendReply(new CreateCollectionReply(ks, coll, error == null ? CommonOperationStatus.OK : CommonOperationStatus.ERROR,
                error == null ? "Collection " + coll + " created" : error), source);
    }

    private void uponModifyCollection(ModifyCollectionRequest request, short source) {
        String ks = request.getKeySpaceID(), coll = request.getCollectionID();
        boolean known = knows(ks, coll);
        if (known)
            triggerNotification(new ReplicasModificationNotification(ks, coll, replicas(coll), false));
        sendReply(new ModifyCollectionReply(ks, coll, known ? CommonOperationStatus.OK : CommonOperationStatus.ERROR,
                known ? "Collection " + coll + " modified" : "Unknown collection " + coll), source);
    }

    private void uponExecute(ExecuteRequest request, short source) {
        String ks = request.getKeySpaceID(), coll = request.getCollectionID();
        CommonOperation op = request.getOperation();
        if (knows(ks, coll) && !replicates(coll)) {
            Pending pending = new Pending(source, request.getOpID(), coll, op);
            if (isRead(op)) {
                NimbusID id = new NimbusID(ks, coll);
                remote.computeIfAbsent(id, i -> new ArrayDeque<>()).add(pending);
                sendRequest(new RemoteStateRequest(id), CORE);
            } else {
                NimbusID id = new NimbusID(ks + "/" + coll + "/" + op.getObjectID());
                remote.computeIfAbsent(id, i -> new ArrayDeque<>()).add(pending);
                sendRequest(new RemoteOperationRequest(id, op), CORE);
            }
            return;
        }
        Result result = knows(ks, coll) ? apply(ks, coll, op)
                : new Result(CommonOperationStatus.ERROR, "Unknown collection " + coll, null);
        answer(new Pending(source, request.getOpID(), coll, op), result);
    }

    private void answer(Pending p, Result r) {
        CommonOperation op = p.operation();
        if (isRead(op))
            sendReply(new ExecuteObjectReply(p.opID(), op.getOperationType(), p.collectionID(), op.getObjectID(),
                    r.status(), r.value(), r.message()), p.source());
        else
            sendReply(new ExecuteStatusReply(p.opID(), op.getOperationType(), p.collectionID(), op.getObjectID(),
                    r.status(), r.message()), p.source());
    }

    /* ------------------------------ Replication core ------------------------------ */

    private void uponDeliverState(pt.unl.di.novasys.babel.rc.commons.notifications.state.DeliverStateNotification n, short source) {
        boolean merged = mergeFromPeer(n.getObjectID(), (DeltaCausalCRDT) n.getDelta());
        triggerNotification(new StateMergeNotification(n.getObjectID(), merged, n.getDelta()));
    }

    private void uponDeliverNimbusState(DeliverStateNotification n, short source) {
        boolean merged = mergeFromPeer(n.getObjectID(), n.getDelta());
        triggerNotification(new MergeNotification(n.getObjectID(), merged, new NimbusDelta(n.getDelta())));
    }

    private void uponDeliverVersionVector(DeliverVersionVectorNotification n, short source) {
        NimbusID id = new NimbusID(n.getCollectionID());
        DeltaOORMap data = data(id.getKeySpaceID(), id.getCollectionID());
        boolean changes = data == null || n.getVersionVector().hasEntryAbove(data.getCausalContext().getVV());
        triggerNotification(new VersionVectorChangesNotification(n.getCollectionID(), changes, n.getMid()));
    }

    private void uponGetState(GetStateRequest request, short source) {
        sendReply(new ReturnStateReply(request.getObjectID(), state(new NimbusID(request.getObjectID())), PROTOCOL_ID), source);
    }

    private void uponGetCollection(GetCollectionRequest request, short source) {
        DeltaCausalCRDT state = state(request.getNimbusID());
        sendReply(new GetCollectionReply(request.getNimbusID().toString(), state == null ? null : new NimbusDelta(state)), source);
    }

    private void uponExecuteOperation(ExecuteOperationRequest request, short source) {
        NimbusID id = request.getNimbusID();
        Result r = data(id.getKeySpaceID(), id.getCollectionID()) == null
                ? new Result(CommonOperationStatus.ERROR, "Collection not replicated here", null)
                : apply(id.getKeySpaceID(), id.getCollectionID(), request.getOperation());
        sendReply(new ExecuteOperationReply(id, r.status(), (DeltaCausalCRDT) r.value(), r.message()), source);
    }

    private void uponGetReplicationUnit(GetReplicationUnitRequest request, short source) {
        NimbusID id = request.getNimbusID();
        Map<String, DeltaOORMap> unit = new HashMap<>();
        keySpaces.getOrDefault(id.getKeySpaceID(), Map.of()).forEach((coll, data) -> {
            if (data != null && (id.isKeySpaceID() || coll.equals(id.getCollectionID())))
                unit.put(coll, (DeltaOORMap) data.copy());
        });
        sendReply(new GetReplicationUnitReply(id, unit), source);
    }

    private void uponRemoteOperationReply(RemoteOperationReply reply, short source) {
        Pending p = nextPending(reply.getNimbusID());
        if (p != null)
            answer(p, new Result(reply.getStatus(), reply.getMessage(), reply.getCRDT()));
    }

    private void uponRemoteStateReply(RemoteStateReply reply, short source) {
        Pending p = nextPending(reply.getNimbusID());
        if (p == null)
            return;
        DeltaOORMap data = reply.getCollections().get(p.collectionID());
        answer(p, data == null ? new Result(CommonOperationStatus.ERROR, "No replica answered", null)
                : read(data, (ReplicatedOperation) p.operation()));
    }

    private Pending nextPending(NimbusID id) {
        Queue<Pending> queue = remote.get(id);
        return queue == null ? null : queue.poll();
    }

    /* ------------------------------ Data ------------------------------ */

    /** Merges a delta of a collection, or of one of its top-level objects, from another node. */
    private boolean mergeFromPeer(String objectID, DeltaCausalCRDT delta) {
        NimbusID id = new NimbusID(objectID);
        String ks = id.getKeySpaceID(), coll = id.getCollectionID();
        if (!knows(ks, coll))
            learnCollection(ks, coll, true);
        DeltaOORMap data = data(ks, coll);
        if (data == null)
            return false;
        DeltaOORMap collectionDelta = id.isFullID() ? wrap(id.getCRDTID(), delta) : (DeltaOORMap) delta;
        boolean merged = false;
        for (CRDTTypeKeyPair key : collectionDelta.keySet()) {
            if (data.mergeDelta(wrap(key, (DeltaCausalCRDT) collectionDelta.get(key)))) {
                merged = true;
                triggerNotification(new ObjectDataNotification(CommonOperationType.UPDATE, coll, key.getKey(),
                        data.get(key).copy()));
            }
        }
        return data.mergeDelta(collectionDelta) || merged;
    }

    private Result apply(String ks, String coll, CommonOperation op) {
        DeltaOORMap data = data(ks, coll);
        if (isRead(op))
            return read(data, (ReplicatedOperation) op);
        String[] path = op.getObjectID().split("/", 2);
        CRDTTypeKeyPair top = new CRDTTypeKeyPair(path[0], CRDTsTypes.DOORMAP);
        DeltaOORMap objectDelta = new DeltaOORMap(me);
        if (op instanceof ReplicatedCreateStructOperation create) {
            CRDTsTypes type = switch (create.getDataType()) {
                case MAP -> CRDTsTypes.DOORMAP;
                case REGISTER -> CRDTsTypes.DMVREGISTER;
                case MATRIX -> CRDTsTypes.DMATRIX;
            };
            if (path.length == 1 && type != CRDTsTypes.DOORMAP)
                return new Result(CommonOperationStatus.ERROR, "Top-level objects are maps", null);
            if (path.length > 1)
                objectDelta.put(new CRDTTypeKeyPair(path[1], type), type == CRDTsTypes.DMVREGISTER
                        ? new DeltaMVRegister(me) : type == CRDTsTypes.DMATRIX ? new DeltaMatrix(me) : new DeltaOORMap(me));
        } else {
            ReplicatedOperation write = (ReplicatedOperation) op;
            DeltaOORMap object = (DeltaOORMap) data.get(top);
            DeltaCausalCRDT register = path.length > 1 && object != null
                    ? object.get(new CRDTTypeKeyPair(path[1], CRDTsTypes.DMVREGISTER)) : null;
            if (!(register instanceof DeltaMVRegister) || write.getValue() == null)
                return new Result(CommonOperationStatus.ERROR, "No register " + op.getObjectID(), null);
            objectDelta.put(new CRDTTypeKeyPair(path[1], CRDTsTypes.DMVREGISTER),
                    ((DeltaMVRegister) register).assign(write.getValue(), data.getCausalContext()));
        }
        // A register write is already in place (assign applies it), so it always goes out.
        boolean changed = data.mergeDelta(wrap(top, objectDelta)) || !(op instanceof ReplicatedCreateStructOperation);
        if (changed) {
            String objectID = ks + "/" + coll + "/" + path[0];
            sendRequest(new PropagateStateRequest(objectID, objectDelta, PROTOCOL_ID), CORE);
            sendRequest(new PropagateCRDTRequest(objectID, new NimbusCRDT(objectDelta)), CORE);
        }
        return new Result(CommonOperationStatus.OK, changed ? "Done" : "Unchanged", data.get(top).copy());
    }

    private Result read(DeltaOORMap data, ReplicatedOperation op) {
        String[] path = op.getObjectID().split("/", 2);
        GenericCRDT value = data.get(new CRDTTypeKeyPair(path[0], CRDTsTypes.DOORMAP));
        if (value != null && path.length > 1)
            value = ((DeltaOORMap) value).get(new CRDTTypeKeyPair(path[1], CRDTsTypes.DMVREGISTER));
        return value == null ? new Result(CommonOperationStatus.ERROR, "No object " + op.getObjectID(), null)
                : new Result(CommonOperationStatus.OK, "Done", value.copy());
    }

    private static boolean isRead(CommonOperation op) {
        return op instanceof ReplicatedOperation r && switch (r.getStructureOperation()) {
            case MAP_GET, REGISTER_GET -> true;
            default -> false;
        };
    }

    private DeltaCausalCRDT state(NimbusID id) {
        DeltaOORMap data = data(id.getKeySpaceID(), id.getCollectionID());
        GenericCRDT state = data == null ? null : id.isFullID() ? data.get(id.getCRDTID()) : data;
        return state == null ? null : (DeltaCausalCRDT) state.copy();
    }

    private DeltaOORMap wrap(CRDTTypeKeyPair key, DeltaCausalCRDT child) {
        DeltaOORMap map = new DeltaOORMap(me);
        map.put(key, child);
        return map;
    }

    /* ------------------------------ Keyspaces, collections, replicas ------------------------------ */

    private boolean knows(String ks, String coll) {
        return keySpaces.containsKey(ks) && keySpaces.get(ks).containsKey(coll);
    }

    private DeltaOORMap data(String ks, String coll) {
        return keySpaces.getOrDefault(ks, Map.of()).get(coll);
    }

    private void learnKeySpace(String ks) {
        keySpaces.put(ks, new HashMap<>());
        triggerNotification(new ReplicationUnitUpNotification(ks, null, replicas(null), true));
    }

    /** Records a collection created here or learned from a peer, and tells the core its replicas. */
    private void learnCollection(String ks, String coll, boolean fromPeer) {
        if (!keySpaces.containsKey(ks))
            learnKeySpace(ks);
        keySpaces.get(ks).put(coll, replicates(coll) ? new DeltaOORMap(me) : null);
        triggerNotification(new ReplicationUnitUpNotification(ks, coll, replicas(coll), false));
        logger.info("{} collection {}/{}", fromPeer ? "Learned" : "Created", ks, coll);
        if (fromPeer)
            triggerNotification(new UnitNotification(CommonOperationType.CREATE_OBJECT, ks, coll));
    }

    private boolean replicates(String coll) {
        Set<ReplicaID> replicas = replicas(coll);
        return replicas.isEmpty() || replicas.contains(me);
    }

    private Set<ReplicaID> replicas(String coll) {
        String list = props.getProperty("nimbus.replicas." + coll, props.getProperty("nimbus.replicas", ""));
        Set<ReplicaID> replicas = new HashSet<>();
        for (String node : list.split(",")) {
            if (node.isBlank())
                continue;
            String[] hostPort = node.trim().split(":");
            try {
                replicas.add(new ReplicaID(new Peer(InetAddress.getByName(hostPort[0]), Integer.parseInt(hostPort[1]))));
            } catch (UnknownHostException e) {
                logger.error("Unknown replica {}", node);
            }
        }
        return replicas;
    }
}
