/*
 * Tracks, for one collection, buffered deltas keyed by the sequence number they were stored under,
 * and the highest sequence number each host has acknowledged; the min, max and ack queries return
 * -1 when nothing is known.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.utils;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class DeltaState {

    /**
     * getBuffer hands out this live map, so changes made by callers alter this state directly.
     */
    private SortedMap<Integer, DeltaBuffer> buffer;
    private SortedMap<Host, Integer> acks;
    private int seqNumber;
    private String collectionID;

    public DeltaState(String collectionID) {
        this.collectionID = collectionID;
        this.buffer = new TreeMap<Integer, DeltaBuffer>();
        this.acks = new TreeMap<Host,Integer>();
        this.seqNumber = 0;
    }

    public DeltaState(String collectionID, int seqNumber) {
        this.collectionID = collectionID;
        this.buffer = new TreeMap<Integer, DeltaBuffer>();
        this.acks = new TreeMap<Host,Integer>();
        this.seqNumber = seqNumber;
    }

    public SortedMap<Integer, DeltaBuffer> getBuffer() {
        return this.buffer;
    }
    public DeltaBuffer getDeltaBuffer(int seqNumber){
        return this.buffer.get(seqNumber);
    }

    /**
     * The sequence number must be present in the buffer; otherwise get returns null and calling
     * getDelta throws a NullPointerException.
     */
    public DeltaCausalCRDT getCRDT(int seqNumber){
        return  this.buffer.get(seqNumber).getDelta();
    }

    public void putCRDT(NimbusID crdtID, DeltaCausalCRDT crdt, Host origin){
        // Stores the delta under the current counter, then advances it: starting from 0, the first
        // call fills key 0 and leaves seqNumber at 1.
        this.buffer.put(seqNumber, new DeltaBuffer(crdtID, crdt, origin));
        incSeqNumber();
    }

    public int getMinBufferSeqNum(){
        if(this.buffer.isEmpty()) return -1;
        else return this.buffer.firstKey();
    }

    public int getMaxBufferSeqNum(){
        if(this.buffer.isEmpty()) return -1;
        else return this.buffer.lastKey();
    }

    public SortedMap<Host, Integer> getAcks() {
        return acks;
    }

    public int minAck(){
        if(this.acks.values().isEmpty()) return -1;
        else return Collections.min(this.acks.values());
    }

    public int hostsWithAck(int ack){
        // A result of -1 means no acks at all, while 0 means hosts exist but none equals ack.
        if(this.acks.values().isEmpty()) return -1;
        else {
            int count = 0;
            for(Integer ackValue: this.acks.values())
                if( ack == ackValue) count++;
            return count;
        }
    }

    public Integer getACK(Host peer){
        Integer ack = acks.get(peer);
        return ack == null ? -1 : ack;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public void incSeqNumber(){
        this.seqNumber++;
    }

    public void updateAcks(Host origin, int ackSeqNumber){
        // Keeps the larger value so a late ack cannot lower a host's record: stored 5 with
        // incoming 3 leaves 5; unknown hosts count as -1.
        int maxSeqNumber = Math.max(ackSeqNumber, this.getACK(origin));

        this.acks.put(origin, maxSeqNumber);
    }
}
