/*
 * Checks that ReplicationCoreManager, given replica sets for keyspace "ks" and collection "coll"
 * that include the local replica, only ever returns the other replica from either lookup. The draw
 * is repeated twenty times for both lookups.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;

class ReplicationCoreManagerTest {

    @Test
    void neverPicksItselfAsTheReplica() {
        ReplicaID me = ReplicationCoreKeySpaceTest.replica(7001), other = ReplicationCoreKeySpaceTest.replica(7002);
        ReplicationCoreManager manager = new ReplicationCoreManager(me);
        manager.addReplicas("ks", Set.of(me, other));
        manager.addReplicas("ks", "coll", Set.of(me, other));
        for (int i = 0; i < 20; i++) {
            assertEquals(other, manager.getReplicaFrom("ks"));
            assertEquals(other, manager.getReplicaFrom("ks", "coll"));
        }
    }
}
