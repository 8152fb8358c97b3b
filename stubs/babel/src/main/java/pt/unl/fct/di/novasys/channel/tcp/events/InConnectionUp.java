/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.channel.tcp.events;

import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.network.data.Host;

public class InConnectionUp extends ChannelEvent {

    public static final short EVENT_ID = 2;

    public InConnectionUp(Host node, Throwable cause) {
        super(EVENT_ID, node, cause);
    }
}
