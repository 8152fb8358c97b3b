/*
 * Stateless timer with ID 651; clone hands back this same object because there are no fields to
 * duplicate.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropypush.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class PropagateDeltasTimer extends ProtoTimer {
    public static final short TIMER_ID = 651;

    public PropagateDeltasTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
