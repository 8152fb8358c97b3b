/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.membership.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class NeighborDown extends ProtoNotification {

    public static final short NOTIFICATION_ID = 402;

    private final Peer peer;

    public NeighborDown(Peer peer) {
        super(NOTIFICATION_ID);
        this.peer = peer;
    }

    public Peer getPeer() {
        return peer;
    }
}
