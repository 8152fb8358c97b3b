/*
 * Stateless Babel timer identified by the fixed code 400 and carrying no payload.
 */
package pt.unl.di.novasys.babel.tardis.usecases.gmv.application.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class IssueOperation extends ProtoTimer {

    public static final short TIMER_CODE = 400;

    public IssueOperation() {
        super(TIMER_CODE);
    }

    @Override
    public ProtoTimer clone() {
        // With no fields to copy, returning this instead of a new instance loses nothing.
        return this;
    }
}
