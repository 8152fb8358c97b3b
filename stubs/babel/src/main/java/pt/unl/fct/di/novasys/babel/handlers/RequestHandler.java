/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.handlers;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

@FunctionalInterface
public interface RequestHandler<T extends ProtoRequest> {
    void handle(T request, short sourceProto);
}
