/*
 * Pairs a position with the timestamp at which it was taken; TrajectoryMessage encodes the
 * position first and the timestamp second for each entry.
 */
package pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.temp;

import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.Coordinates;

public class Trajectory {

    private long timestamp;
    private Coordinates position;

    public Trajectory(long timestamp, Coordinates position) {
        this.timestamp = timestamp;
        this.position = position;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Coordinates getPosition() {
        return position;
    }

}
