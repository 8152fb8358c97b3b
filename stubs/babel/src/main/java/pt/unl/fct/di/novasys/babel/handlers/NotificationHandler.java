/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.handlers;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

@FunctionalInterface
public interface NotificationHandler<T extends ProtoNotification> {
    void handle(T notification, short sourceProto);
}
