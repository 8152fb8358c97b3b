package pt.unl.di.novasys.babel.rc.eventual.antientropy.utils;

import java.util.SortedMap;
import java.util.TreeMap;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Per-object delta log keyed by sequence number, plus the highest sequence number each peer has
 * acknowledged.
 */
public class DeltaState {

    private SortedMap<Integer, DeltaBuffer> buffer;
    private SortedMap<Host, Integer> acks;
    private int seqNumber;
    private String crdtID;

    public DeltaState(String crdtID) {
        this.crdtID = crdtID;
        this.buffer = new TreeMap<>();
        this.acks = new TreeMap<>();
        this.seqNumber = 0;
    }

    public DeltaState(String crdtID, int seqNumber) {
        this.crdtID = crdtID;
        this.buffer = new TreeMap<>();
        this.acks = new TreeMap<>();
        this.seqNumber = seqNumber;
    }

    public SortedMap<Integer, DeltaBuffer> getBuffer() {
        return buffer;
    }

    public DeltaBuffer getDeltaBuffer(int seqNumber) {
        return this.buffer.get(seqNumber);
    }

    /**
     * The sequence number must be in the buffer; otherwise get returns null and this throws
     * NullPointerException.
     */
    public DeltaCRDT getCRDT(int seqNumber) {
        return this.buffer.get(seqNumber).getDelta();
    }

    /**
     * Stores under the current number, then advances it. With seqNumber 5, the delta is keyed 5
     * and the next one gets 6.
     */
    public void putCRDT(DeltaCRDT crdt, Host origin) {
        this.buffer.put(this.seqNumber, new DeltaBuffer(crdt, origin));
        incSeqNumber();
    }

    public int getMinBufferSeqNum() {
        // -1 signals an empty buffer, since stored keys start at the initial seqNumber.
        if (buffer.isEmpty())
            return -1;
        return this.buffer.firstKey();
    }

    public int getMaxBufferSeqNum() {
        if (buffer.isEmpty())
            return -1;
        return this.buffer.lastKey();
    }

    public SortedMap<Host, Integer> getAcks() {
        return acks;
    }

    public Integer getACK(Host peer) {
        Integer ack = acks.get(peer);
        // -1 means no ack has been recorded from this peer.
        return ack == null ? -1 : ack;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public String getCrdtID() {
        return crdtID;
    }

    public void incSeqNumber() {
        this.seqNumber++;
    }

    public void updateAcks(Host origin, int ackSeqNumber) {
        // Keeps the maximum, so a stale or reordered ack never lowers progress. Stored 7, incoming
        // 4: stays 7.
        int maxSeqNumber = Math.max(ackSeqNumber, getACK(origin));
        acks.put(origin, maxSeqNumber);
    }

}
