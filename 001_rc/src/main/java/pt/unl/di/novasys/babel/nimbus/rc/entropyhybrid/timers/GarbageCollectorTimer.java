/*
 * Timer event identified by code 650; clone hands back this same instance instead of building a
 * copy.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropyhybrid.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class GarbageCollectorTimer extends ProtoTimer {

    public static final short TIMER_ID = 650;

    public GarbageCollectorTimer() {
        super(GarbageCollectorTimer.TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
