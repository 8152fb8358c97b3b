/*
 * Babel notification with id 999 that hands a list of trajectory entries to subscribed protocols;
 * the list is stored by reference.
 */
package pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.temp;

import java.util.List;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

public class TrajectoryNotification extends ProtoNotification {
    public final static short NOTIFICATION_ID = 999;

    /**
     * Package-private, so classes in this package can read it without the getter.
     */
    List<Trajectory> trajectory;

    public TrajectoryNotification(List<Trajectory> trajectory) {
        super(NOTIFICATION_ID);
        this.trajectory = trajectory;
    }

    public List<Trajectory> getTrajectory() {
        return trajectory;
    }
}
