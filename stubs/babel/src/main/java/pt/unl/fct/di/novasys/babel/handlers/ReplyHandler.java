/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.handlers;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;

@FunctionalInterface
public interface ReplyHandler<T extends ProtoReply> {
    void handle(T reply, short sourceProto);
}
