/*
 * Timer with id 651 and no state of its own; clone returns the same instance. Its id equals that
 * of the partialentropypush GarbageCollectorTimer.
 */
package pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class GarbageCollectorTimer extends ProtoTimer {

	public final static short TIMER_ID = 651;

	public GarbageCollectorTimer() {
		super(TIMER_ID);
	}

	@Override
	public ProtoTimer clone() {
		return this;
	}
}
