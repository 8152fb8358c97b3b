/* Stand-in for a positioning device (a GPS), which no registry serves: positions come from the configuration. */
package pt.unl.di.novasys.stubs.gps;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.temp.Trajectory;
import pt.unl.di.novasys.babel.nimbus.rc.mobilityentropypush.temp.TrajectoryNotification;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.Coordinates;

/**
 * The node follows the positions of gps.positions ("lat,lon;lat,lon;...", in a loop), one every
 * gps.interval ms; at each step it raises TrajectoryNotification with its next gps.horizon
 * positions.
 */
public class GPS extends GenericProtocol {

    public static final short PROTOCOL_ID = 110;

    private static class StepTimer extends ProtoTimer {
        StepTimer() {
            super((short) 110);
        }

        @Override
        public ProtoTimer clone() {
            return this;
        }
    }

    private final List<Coordinates> positions = new ArrayList<>();
    private long interval;
    private int horizon;
    private int step;

    public GPS() {
        super("GPS", PROTOCOL_ID);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException {
        for (String position : props.getProperty("gps.positions").split(";")) {
            String[] latLon = position.split(",");
            positions.add(new Coordinates(Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim())));
        }
        interval = Long.parseLong(props.getProperty("gps.interval", "1000"));
        horizon = Integer.parseInt(props.getProperty("gps.horizon", "10"));
        registerTimerHandler((short) 110, this::uponStep);
        setupPeriodicTimer(new StepTimer(), 0, interval);
    }

    private void uponStep(StepTimer timer, long timerId) {
        long now = System.currentTimeMillis();
        List<Trajectory> next = new ArrayList<>();
        for (int k = 1; k <= horizon; k++)
            next.add(new Trajectory(now + k * interval, positions.get((step + k) % positions.size())));
        step++;
        triggerNotification(new TrajectoryNotification(next));
    }
}
