/*
 * Stateless timer with id 653; clone hands back this same instance because there are no fields to
 * copy.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class ConnectionTimeoutTimer extends ProtoTimer {

	public final static short TIMER_ID = 653;

	public ConnectionTimeoutTimer() {
		super(TIMER_ID);
	}

	@Override
	public ProtoTimer clone() {
		return this;
	}
}
