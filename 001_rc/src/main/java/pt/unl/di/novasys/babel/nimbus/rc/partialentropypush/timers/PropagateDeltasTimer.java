/*
 * Timer with id 650 and no fields; clone returns this same object.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class PropagateDeltasTimer extends ProtoTimer {

	public final static short TIMER_ID = 650;

	public PropagateDeltasTimer() {
		super(TIMER_ID);
	}

	@Override
	public ProtoTimer clone() {
		return this;
	}
}
