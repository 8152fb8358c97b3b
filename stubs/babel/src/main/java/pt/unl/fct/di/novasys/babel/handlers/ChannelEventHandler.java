/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.handlers;

import pt.unl.fct.di.novasys.channel.ChannelEvent;

@FunctionalInterface
public interface ChannelEventHandler<T extends ChannelEvent> {
    void handleEvent(T event, int channelId);
}
