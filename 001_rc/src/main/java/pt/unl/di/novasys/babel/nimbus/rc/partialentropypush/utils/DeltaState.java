/*
 * Tracks one collection's buffered deltas and per-host acknowledgements. putCRDT files each delta
 * under the next sequence number and updateAcks records how far each host has got. minAck and
 * hostsWithAck let the key space drop deltas below the lowest ack.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.utils;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class DeltaState {

    private SortedMap<Integer, DeltaBuffer> buffer;
    private SortedMap<Host, Integer> acks;
    /**
     * Next sequence number to assign; starts at 0 or at the value given to the second constructor
     * and is only ever incremented.
     */
    private int seqNumber;
    private String collectionID;


    public DeltaState(String collectionID) {
        this.collectionID = collectionID;
        this.buffer = new TreeMap<>();
        this.acks = new TreeMap<>();
        this.seqNumber = 0;
    }

    public DeltaState(String collectionID, int seqNumber) {
        this.collectionID = collectionID;
        this.buffer = new TreeMap<>();
        this.acks = new TreeMap<>();
        this.seqNumber = seqNumber;
    }

    public SortedMap<Integer, DeltaBuffer> getBuffer() {
        return buffer;
    }

    public DeltaBuffer getDeltaBuffer(int seqNumber) {
        return buffer.get(seqNumber);
    }

    /**
     * The sequence number must be in the buffer; otherwise get returns null and getDelta is called
     * on it.
     */
    public DeltaCausalCRDT getCRDT(int seqNumber) {
        return buffer.get(seqNumber).getDelta();
    }

    /**
     * Stores under the current number and then increments, so with seqNumber 3 this delta is kept
     * at key 3 and the next one at 4.
     */
    public void putCRDT(NimbusID crdtID, DeltaCausalCRDT crdt, Host origin) {
        buffer.put(seqNumber, new DeltaBuffer(crdtID, crdt, origin));
        incSeqNumber();
    }

    public int getMinBufferSeqNum() {
        if(buffer.isEmpty())
            return -1;
        return buffer.firstKey();
    }

    public int getMaxBufferSeqNum() {
        if(buffer.isEmpty())
            return -1;
        return buffer.lastKey();
    }

    public SortedMap<Host, Integer> getAcks() {
        return acks;
    }

    public int minAck() {
        if(acks.values().isEmpty())
            return -1;
        return Collections.min(acks.values());
    }

    /**
     * Returns -1 rather than 0 when no acks exist; the key space checks minAck first, so it skips
     * that case before reaching this.
     */
    public int hostsWithAck(int ack) {
        if(acks.values().isEmpty())
            return -1;
        int count = 0;
        for (int ackValue : acks.values()) {
            if (ack == ackValue)
                count++;
        }
        return count;
    }

    /**
     * Unknown hosts read as -1, which updateAcks then compares against the incoming value.
     */
    public Integer getACK(Host peer) {
        Integer ack = acks.get(peer);
        return ack == null ? -1 : ack;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public void incSeqNumber() {
        this.seqNumber++;
    }

    /**
     * Keeps the larger of the stored and incoming ack, so a late or reordered ack cannot move a
     * host back: with 4 stored, an incoming 3 leaves 4.
     */
    public void updateAcks(Host origin, int ackSeqNumber) {
        int maxSeqNumber = Math.max(ackSeqNumber, getACK(origin));
        acks.put(origin, maxSeqNumber);
    }

}
