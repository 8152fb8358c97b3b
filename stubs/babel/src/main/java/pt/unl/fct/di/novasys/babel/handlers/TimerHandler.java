/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.handlers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

@FunctionalInterface
public interface TimerHandler<T extends ProtoTimer> {
    void uponTimer(T timer, long timerId);
}
