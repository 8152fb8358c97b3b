package pt.unl.fct.di.novasys.nimbus.utils.replicationcore;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.messages.DeltaMessage;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.structures.ReplicationCoreManager;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.utils.DeltaBuffer;
import pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.utils.DeltaState;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConstants;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.GetCollectionRequest;

/**
 * Base of the replication cores that sit under the store: the replica state of the keyspaces and
 * collections, the remote operations and full-state requests in flight, the per-object merge
 * queue, and the choice of what to send a replica on each propagation round.
 */
public abstract class NimbusReplicationCore extends GenericProtocol {

    public static final short PROTOCOL_ID = 760;

    private static final Logger logger = LogManager.getLogger(NimbusReplicationCore.class);

    protected ReplicationCoreManager storage;
    protected ReplicaID myself;

    /** Host that asked for a remote operation or state read on an object, until the store answers. */
    protected Map<NimbusID, Host> pendingRemoteOps;
    /** Hosts waiting for the full state of a collection, until the store answers with reply 627. */
    protected Map<NimbusID, List<Host>> pendingGetCRDTs;

    /** The message whose merge the store is doing, per object. */
    private Map<NimbusID, DeltaMessage> merging;
    /** Messages that arrived while a merge of the same object was in flight, in arrival order. */
    private Map<NimbusID, Queue<DeltaMessage>> waiting;

    protected NimbusReplicationCore(String protoName) {
        super(protoName, PROTOCOL_ID);
        this.pendingRemoteOps = new HashMap<>();
        this.pendingGetCRDTs = new HashMap<>();
        this.merging = new HashMap<>();
        this.waiting = new HashMap<>();
    }

    protected NimbusReplicationCore(String protoName, Peer myself) {
        this(protoName);
        this.myself = new ReplicaID(myself);
        this.storage = new ReplicationCoreManager(this.myself);
    }

    /** Records a received delta: it is the one being merged, or waits behind the one that is. */
    protected void addToQueue(NimbusID nimbusID, DeltaMessage msg) {
        if (!merging.containsKey(nimbusID))
            merging.put(nimbusID, msg);
        else
            waiting.computeIfAbsent(nimbusID, id -> new LinkedList<>()).add(msg);
    }

    /** Takes the message whose merge just finished, or null when none was in flight. */
    protected DeltaMessage removeFromQueue(NimbusID nimbusID) {
        return merging.remove(nimbusID);
    }

    /** Makes the next waiting message the one being merged and returns it, or null when none waits. */
    protected DeltaMessage pollFromQueue(NimbusID nimbusID) {
        Queue<DeltaMessage> queue = waiting.get(nimbusID);
        if (queue == null)
            return null;
        DeltaMessage next = queue.poll();
        if (queue.isEmpty())
            waiting.remove(nimbusID);
        if (next != null)
            merging.put(nimbusID, next);
        return next;
    }

    /**
     * Builds what a replica needs of a collection: the join of the buffered deltas from its ack up
     * to the current sequence number that did not come from it, or null when there are none. When
     * deltas it has not acknowledged were already collected, the store is asked for the whole
     * collection instead, and the host waits in pendingGetCRDTs.
     */
    protected DeltaMessage handleDeltaPropagation(NimbusID collectionID, Host host, DeltaState state) {
        int ack = state.getACK(host);
        if (ack >= state.getSeqNumber() || state.getSeqNumber() == 0)
            return null;

        if (state.getBuffer().isEmpty() || ack < state.getMinBufferSeqNum()) {
            logger.debug("Requesting full state of {} for {}", collectionID, host);
            List<Host> hosts = pendingGetCRDTs.computeIfAbsent(collectionID, id -> new LinkedList<>());
            if (!hosts.contains(host))
                hosts.add(host);
            sendRequest(new GetCollectionRequest(collectionID), NimbusConstants.NIMBUS_PROTO_ID);
            return null;
        }

        DeltaOORMap join = new DeltaOORMap(myself);
        boolean any = false;
        for (DeltaBuffer delta : state.getBuffer().tailMap(ack).values()) {
            if (delta.getOrigin().equals(host))
                continue;
            if (delta.getNimbusID().isCollectionID()) {
                join.mergeDelta(delta.getDelta());
            } else {
                DeltaOORMap single = new DeltaOORMap(myself);
                single.put(delta.getNimbusID().getCRDTID(), delta.getDelta());
                join.mergeDelta(single);
            }
            any = true;
        }
        return any ? new DeltaMessage(collectionID, join, state.getSeqNumber(), myself.getHost()) : null;
    }
}
