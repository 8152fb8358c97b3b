/*
 * Timer with ID 650 that carries no fields, so clone returns the same instance rather than a copy.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropypush.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class GarbageCollectorTimer extends ProtoTimer {
    public static final short TIMER_ID = 650;

    public GarbageCollectorTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
