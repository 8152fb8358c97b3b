/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.handlers;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.data.Host;

@FunctionalInterface
public interface MessageHandler<T extends ProtoMessage> {
    void receive(T msg, Host from, short sourceProto, int channelId);
}
