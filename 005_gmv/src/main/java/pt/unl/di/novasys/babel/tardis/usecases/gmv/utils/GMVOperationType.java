package pt.unl.di.novasys.babel.tardis.usecases.gmv.utils;

import pt.unl.di.novasys.babel.tardis.usecases.gmv.application.utils.Utils;

public enum GMVOperationType {

    UPDATE_EPHEMERIDES, // partial update of one satellite
    READ_SATELLITE; // read of one satellite

    public static GMVOperationType randomOperation() {
        // nextInt(100) yields 0 to 99, so exactly 70 of the 100 values fall below 70.
        int rand = Utils.RANDOM.nextInt(100);
        if (rand < 70) {   // 70% UPDATE_EPHEMERIDES
            return UPDATE_EPHEMERIDES;
        }
        return READ_SATELLITE;  // 30% READ_SATELLITE
    }

}
