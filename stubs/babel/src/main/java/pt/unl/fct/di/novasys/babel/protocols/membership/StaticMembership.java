/* Stand-in for the Babel membership library (not served by any registry): a plain static membership. */
package pt.unl.fct.di.novasys.babel.protocols.membership;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;

/**
 * Raises NeighborUp, once started, for each contact of property membership.contacts
 * (comma-separated address:port, the port being the replication core's channel port). A contact
 * written address:port@millis comes into range that long after the start.
 */
public class StaticMembership extends GenericProtocol {

    public static final short PROTOCOL_ID = 100;

    public StaticMembership() {
        super("StaticMembership", PROTOCOL_ID);
    }

    @Override
    public void init(Properties props) throws UnknownHostException {
        for (String contact : props.getProperty("membership.contacts", "").split(",")) {
            if (contact.isBlank())
                continue;
            String[] hostPort = contact.trim().split("[:@]");
            NeighborUp up = new NeighborUp(new Peer(InetAddress.getByName(hostPort[0]), Integer.parseInt(hostPort[1])));
            if (hostPort.length > 2)
                CompletableFuture.delayedExecutor(Long.parseLong(hostPort[2]), TimeUnit.MILLISECONDS).execute(() -> triggerNotification(up));
            else
                triggerNotification(up);
        }
    }
}
