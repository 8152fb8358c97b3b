/*
 * Babel timer with ID 404 and no state; clone returns this same instance instead of a copy.
 */
package pt.unl.di.novasys.babel.rc.eventual.antientropy.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class GarbageCollectorTimer extends ProtoTimer {

    public static final short TIMER_ID = 404;

    public GarbageCollectorTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
