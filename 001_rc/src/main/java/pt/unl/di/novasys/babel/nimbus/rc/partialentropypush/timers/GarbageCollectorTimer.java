/*
 * Timer with id 651 that carries no data; clone returns this instance rather than a copy.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.timers;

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
