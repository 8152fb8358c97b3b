/*
 * Keeps, for one collection, a log of deltas keyed by a sequence counter, together with the
 * highest acknowledgement seen from each neighbour. Each putCRDT stores under the current counter
 * and then increments it, so keys run consecutively from the starting value.
 */
package pt.unl.di.novasys.babel.rc.eventual.antientropy.utils;

import java.util.SortedMap;
import java.util.TreeMap;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/**
 * Per-collection (or per-object) delta log keyed by sequence number, and the highest
 * acknowledgement seen from each neighbour.
 */
public class DeltaState {

    // Key is the sequence number the delta was stored with
    private SortedMap<Integer, DeltaBuffer> buffer;

    //Key is the neighbour and the value its ACK'S
    private SortedMap<Host, Integer> acks;

    /**
     * The next number to assign: 0, or the value passed to the constructor.
     */
    private int seqNumber;

    private String collectionID;

    public DeltaState(String collectionID){
        this.collectionID = collectionID;
        buffer = new TreeMap<>();
        acks = new TreeMap<>();
        seqNumber = 0;
    }

    public DeltaState(String collectionID, int seqNumber){
        this.collectionID = collectionID;
        buffer = new TreeMap<>();
        acks = new TreeMap<>();
        this.seqNumber = seqNumber;
    }

    public SortedMap<Integer, DeltaBuffer> getBuffer(){
        return this.buffer;
    }

    public DeltaBuffer getDeltaBuffer(int seqNumber){
        return this.buffer.get(seqNumber);
    }

    /**
     * Throws NullPointerException when no delta is stored under that number.
     */
    public DeltaCRDT getCRDT(int seqNumber){
        return this.buffer.get(seqNumber).getDelta();
    }

    public void putCRDT(NimbusID crdtID, DeltaCRDT crdt, Host origin){
            // With seqNumber 5, the delta is stored under 5 and the counter becomes 6.
            this.buffer.put(seqNumber, new DeltaBuffer(crdtID, crdt, origin));
            incSeqNumber();
    }

    public void putCRDT(DeltaCRDT crdt, Host origin) {
        this.buffer.put(this.seqNumber, new DeltaBuffer(crdt, origin));
        incSeqNumber();
    }

    public int getMinBufferSeqNum(){
        // Returns -1 for an empty buffer, where TreeMap.firstKey would throw
        // NoSuchElementException.
        if(buffer.isEmpty()) return -1;
        return buffer.firstKey();
    }

    public int getMaxBufferSeqNum(){
        if(buffer.isEmpty()) return -1;
        return buffer.lastKey();
    }

    /**
     * Returns the live map, so any change a caller makes alters this state.
     */
    public SortedMap<Host, Integer> getAcks(){
        return this.acks;
    }

    public Integer getACK(Host peer){
        Integer ack = this.acks.get(peer);
        // A peer that has never acknowledged reads as -1, so its first real acknowledgement
        // replaces it in updateAcks.
        return ack == null ? -1 : ack;
    }

    public int getSeqNumber(){
        return this.seqNumber;
    }

    public String getCollectionID(){
        return this.collectionID;
    }

    public String getCrdtID() {
        return collectionID;
    }

    public void incSeqNumber(){
        this.seqNumber++;
    }

    public void updateAcks(Host origin, int ackSeqNumber){
        // Keeps the maximum, so a late acknowledgement cannot lower the stored value: with 7
        // stored, an ack of 5 leaves 7, and an ack of 9 gives 9.
        int maxSeqNumber = Math.max(ackSeqNumber, getACK(origin));
        this.acks.put(origin, maxSeqNumber);
    }

}
