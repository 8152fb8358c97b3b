/*
 * Helpers that turn satellite and object names into storage object IDs and map replicated data
 * types to CRDT keys, plus one Random shared by the whole application.
 */
package pt.unl.di.novasys.babel.tardis.usecases.gmv.application.utils;

import java.util.Random;

import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;

public class Utils {

    /**
     * One generator, seeded once when the class loads, shared by every caller.
     */
    public static final Random RANDOM = new Random();

    /**
     * Result is satelliteID, a slash, then objectID; for example "S1" and "satellitePosition" give
     * "S1/satellitePosition".
     */
    public static String generateObjectID(String collectionID, String satelliteID, String objectID) {
        return satelliteID + "/" + objectID;
    }

    /**
     * The three wrappers below pass their collection constant to generateObjectID.
     */
    public static String generateODTSObjectID(String satelliteID, String objectID) {
        return generateObjectID(Constants.ODTS, satelliteID, objectID);
    }

    public static String generateEphemeridesObjectID(String satelliteID, String objectID) {
        return generateObjectID(Constants.EPHEMERIDES, satelliteID, objectID);
    }

    public static String generateFailDictionaryObjectID(String satelliteID, String objectID) {
        return generateObjectID(Constants.FAILURE_DICTIONARY, satelliteID, objectID);
    }

    /**
     * MATRIX maps to DMATRIX and REGISTER to DMVREGISTER; any other type falls out of the switch
     * and yields null, and a null dataType throws NullPointerException at the switch.
     */
    public static CRDTTypeKeyPair generateCRDTKey(String objectID,
            ReplicatedStructuresOperations.ReplicatedDataTypes dataType) {
        switch (dataType) {
            case MATRIX:
                return new CRDTTypeKeyPair(objectID, CRDTsTypes.DMATRIX);
            case REGISTER:
                return new CRDTTypeKeyPair(objectID, CRDTsTypes.DMVREGISTER);
        }
        return null;
    }
}
