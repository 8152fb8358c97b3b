/*
 * Shared names and sizes for the application: the keyspace, three collection names with the field
 * names stored in them, the sizes of the ephemerides and covariance arrays, and how many responses
 * each of the two operation kinds waits for.
 */
package pt.unl.di.novasys.babel.tardis.usecases.gmv.application.utils;

public class Constants {

    public static final String KEYSPACE = "GMV";

    /**
     * ODTS collection; the five constants below name its fields.
     */
    public static final String ODTS = "ODTS";
    public static final String SATELLITE_POSITION = "satellitePosition";
    public static final String SATELLITE_VELOCITY = "satelliteVelocity";
    public static final String SATELLITE_CLOCK = "satelliteClock";
    public static final String GS_POSITION = "gsPosition";
    public static final String GS_VELOCITY = "gsVelocity";
    public static final String COVARIANCE_MATRIX = "covarianceMatrix";

    /**
     * EPHEMERIDES collection; satellite ID and orbital elements are its fields.
     */
    public static final String EPHEMERIDES = "EPHEMERIDES";
    public static final String SATELLITE_ID = "satelliteID";
    public static final String ORBITAL_ELEMENTS = "orbitalElements";

    public static final String FAILURE_DICTIONARY = "FAILDICTIONARY";

    /**
     * Count of values held in one orbital-elements entry.
     */
    public static final int EPHEMERIDES_ORBITAL_ELEMENTS_SIZE = 9;
    public static final int COVARIANCE_MATRIX_SIZE = 27; // 3 lines x 3 columns x 3 axis(new one added for each recontruction)

    public static final int READ_SATELLITE_EXPECTED_RESPONSES = 3; // ODTS + EPHEM + FAIL
    public static final int UPDATE_EPHEMERIDES_EXPECTED_RESPONSES = 1;  // EPHEM

}
