/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.channel;

import pt.unl.fct.di.novasys.network.data.Host;

/** A connection event of a channel, about the listening address of the other end. */
public abstract class ChannelEvent {

    private final short id;
    private final Host node;
    private final Throwable cause;

    protected ChannelEvent(short id, Host node, Throwable cause) {
        this.id = id;
        this.node = node;
        this.cause = cause;
    }

    public short getId() {
        return id;
    }

    public Host getNode() {
        return node;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + node + (cause == null ? "" : ", " + cause) + "}";
    }
}
