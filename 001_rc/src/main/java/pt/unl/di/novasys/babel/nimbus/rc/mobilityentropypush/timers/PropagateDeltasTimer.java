/*
 * Stateless timer with id 650 whose clone returns itself; it uses the same id as the
 * partialentropypush PropagateDeltasTimer.
 */
package pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class PropagateDeltasTimer extends ProtoTimer {

	public static final short TIMER_ID = 650;

	public PropagateDeltasTimer() {
		super(TIMER_ID);
	}

	@Override
	public ProtoTimer clone() {
		return this;
	}
}
