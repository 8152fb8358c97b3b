/*
 * Tracks push state for one collection: a sequence-numbered buffer of deltas and, for each
 * neighbour, the highest sequence number it has acknowledged. putCRDT stores a delta under the
 * current counter and then advances it, so the buffer's first and last keys bound what it still
 * holds. Acks only move forward through updateAcks, and minAck gives the lowest acknowledgement
 * across all neighbours.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropypush.utils;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class DeltaState {

    private SortedMap<Integer, DeltaBuffer> buffer;          // Deltas to propagate, indexed by sequence number
    private SortedMap<Host, Integer> acks;                  // Highest ack sequence number received (index) from each neighbour
    private int seqNumber;                                  // Sequence number (index) for the next buffered delta
    private String collectionID;

    public DeltaState(String collID) {
        this.collectionID = collID;
        buffer = new TreeMap<>();
        acks = new TreeMap<>();
        seqNumber = 0;
    }

    /**
     * Starts the counter at a given value instead of zero, and the first putCRDT uses that value
     * as its key.
     */
    public DeltaState(String objectID, int seqNumber) {
        this.collectionID = objectID;
        buffer = new TreeMap<>();
        acks = new TreeMap<>();
        this.seqNumber = seqNumber;
    }

    public SortedMap<Integer, DeltaBuffer> getBuffer() { return buffer; }

    public DeltaBuffer getDeltaBuffer(int seqNum) { return buffer.get(seqNum); }

    /**
     * Throws NullPointerException when nothing is buffered at seqNum, unlike getDeltaBuffer, which
     * returns null.
     */
    public DeltaCausalCRDT getCRDT(int seqNum) { return buffer.get(seqNum).getDelta(); }

    /**
     * For example, with seqNumber 3 the delta goes under key 3 and the counter becomes 4; an
     * existing entry at that key would be replaced.
     */
    public void putCRDT(NimbusID crdtID, DeltaCausalCRDT crdt, Host origin) {
        buffer.put(seqNumber, new DeltaBuffer(crdtID, crdt, origin));
        incSeqNumber();
    }

    /**
     * Returns -1 for an empty buffer, so callers must check for it before using the result as a
     * key.
     */
    public int getMinBufferSeqNum() {
        if (buffer.isEmpty()) return -1;
        return buffer.firstKey();
    }

    public int getMaxBufferSeqNum() {
        if (buffer.isEmpty()) return -1;
        return buffer.lastKey();
    }

    public SortedMap<Host, Integer> getAcks() { return acks; }

    /**
     * Returns -1 before any neighbour has acknowledged; otherwise the smallest stored ack, so acks
     * {A:5, B:2} give 2.
     */
    public int minAck() {
        if (acks.values().isEmpty()) return -1;
        return Collections.min(acks.values());
    }

    /**
     * Counts the neighbours whose stored ack equals the argument, but returns -1 rather than 0
     * when there are no acks at all.
     */
    public int hostsWithAck(int ack) {
        if (acks.values().isEmpty()) return -1;
        int count = 0;
        for (int ackValue : acks.values()) {
            if (ack == ackValue) count++;
        }
        return count;
    }

    public Integer getACK(Host peer) {
        Integer ack = acks.get(peer);
        return ack == null ? -1 : ack;
    }

    public int getSeqNumber() { return seqNumber; }

    public String getCollectionID() { return collectionID; }

    public void incSeqNumber() { seqNumber++; }

    /**
     * Keeps the larger of the incoming and stored values, so a stale ack never lowers an entry:
     * stored 7 and incoming 4 leaves 7, while an unknown host starts at -1 and takes the incoming
     * value.
     */
    public void updateAcks(Host origin, int ackSeqNumber) {
        int maxSeqNumber = Math.max(ackSeqNumber, getACK(origin));
        acks.put(origin, maxSeqNumber);
    }
}
