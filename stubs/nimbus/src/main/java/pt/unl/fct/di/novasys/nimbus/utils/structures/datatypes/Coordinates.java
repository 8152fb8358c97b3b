/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.network.ISerializer;

/** A position in degrees of latitude and longitude; value equality. */
public class Coordinates {

    private static final double EARTH_RADIUS_METRES = 6371000.0;

    private final double latitude;
    private final double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** @return the great-circle distance between the two positions, in metres */
    public static double haversineDistance(Coordinates a, Coordinates b) {
        double phi1 = Math.toRadians(a.latitude);
        double phi2 = Math.toRadians(b.latitude);
        double dPhi = Math.toRadians(b.latitude - a.latitude);
        double dLambda = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS_METRES * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Coordinates)) return false;
        Coordinates c = (Coordinates) o;
        return Double.compare(latitude, c.latitude) == 0 && Double.compare(longitude, c.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "(" + latitude + ", " + longitude + ")";
    }

    public static final ISerializer<Coordinates> serializer = new ISerializer<Coordinates>() {
        @Override
        public void serialize(Coordinates c, ByteBuf out) {
            out.writeDouble(c.latitude);
            out.writeDouble(c.longitude);
        }

        @Override
        public Coordinates deserialize(ByteBuf in) {
            return new Coordinates(in.readDouble(), in.readDouble());
        }
    };
}
