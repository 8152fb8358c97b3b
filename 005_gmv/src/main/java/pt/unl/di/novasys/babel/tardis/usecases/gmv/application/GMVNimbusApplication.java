/*
 * Drives a satellite-data workload against the Nimbus storage protocol inside Babel. On bootstrap
 * it asks Nimbus for the GMV key space; an OK reply leads to the ODTS, EPHEMERIDES and
 * FAILDICTIONARY collections being created, and each created or reconfigured collection then gets
 * its per-satellite map and registers. A Nimbus unit notification makes it reconfigure the named
 * collection with replicated read, replicated write and remote delete policies, and that reply
 * re-runs the same structure creation. In testing mode a single periodic timer then issues random
 * reads and updates. Each one is tagged with a fresh UUID and kept in pendingRequests, so that
 * asynchronous replies can be matched back to the GMVRequest that gathers them.
 */
package pt.unl.di.novasys.babel.tardis.usecases.gmv.application;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.tardis.usecases.gmv.application.timers.IssueOperation;
import pt.unl.di.novasys.babel.tardis.usecases.gmv.application.utils.Constants;
import pt.unl.di.novasys.babel.tardis.usecases.gmv.application.utils.Utils;
import pt.unl.di.novasys.babel.tardis.usecases.gmv.structures.GMVRequest;
import pt.unl.di.novasys.babel.tardis.usecases.gmv.utils.GMVOperationType;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMatrix;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.MatrixResult;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.ObjectDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.UnitNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedCreateStructOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateCollectionReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateKeySpaceReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteObjectReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteStatusReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ModifyCollectionReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ModifyCollectionRequest;
import pt.unl.fct.di.novasys.nimbus.Nimbus;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationUpWritePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.ModifyNimbusCollectionConfig;

/**
 * Babel protocol with no messages of its own: every action is a request sent to Nimbus or a
 * reaction to a Nimbus reply, notification or local timer.
 */
public class GMVNimbusApplication extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(GMVNimbusApplication.class);

    private final static String PROTOCOL_NAME = "GMVNimbusApplication";
    /**
     * Babel addresses protocols by this number, so no other protocol started in the same process
     * may use it.
     */
    private final static short PROTOCOL_ID = 1000;


    /**
     * Read from application.satelliteID with no default. It names the per-satellite map in every
     * collection and is the prefix of every inner object ID this node creates, reads or writes.
     */
    private String satelliteID;
    /**
     * Enables the periodic random-operation timer once structures are bootstrapped; defaults to
     * false.
     */
    private boolean testing;
    /**
     * Period in milliseconds between issued operations in testing mode, 2000 by default; only read
     * when the timer is set up.
     */
    private int testingInterval;
    /**
     * Requests still waiting for replies, keyed by the operation ID that was also placed in each
     * ExecuteRequest. Entries are added in uponIssueOperation and removed by the reply handlers.
     */
    private Map<String, GMVRequest> pendingRequests;
    /**
     * Guards against starting more than one periodic timer, since bootstrapStructures runs once
     * per collection reply and again after every reconfiguration.
     */
    private boolean issuing;

    public GMVNimbusApplication() {
        super(PROTOCOL_NAME, PROTOCOL_ID);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {

        // Missing properties fall back to the given defaults. A non-numeric testingInterval makes
        // parseInt throw here, before any handler is registered.
        boolean testing = Boolean.parseBoolean(props.getProperty("application.testing", "false"));
        int testingInterval = Integer.parseInt(props.getProperty("application.testingInterval", "2000"));
        boolean bootstrap = Boolean.parseBoolean(props.getProperty("application.bootstrap", "false"));
        String satelliteID = props.getProperty("application.satelliteID");

        // Fields are assigned before handler registration and before the bootstrap request, so no
        // handler can observe them unset.
        this.satelliteID = satelliteID;
        this.testing = testing;
        this.testingInterval = testingInterval;
        this.pendingRequests = new HashMap<>();

        try {
            // Each handler is bound to a fixed numeric identifier, so a reply or notification
            // whose identifier differs is never routed here. Replies and notifications are kept in
            // separate registries, so 608 appears in both.
            registerReplyHandler((short) 601, this::uponCreateKeySpaceReply);
            registerReplyHandler((short) 602, this::uponCreateCollection);
            registerReplyHandler((short) 610, this::uponModifyCollection);
            registerReplyHandler((short) 613, this::uponObjectReply);
            registerReplyHandler((short) 608, this::uponStatusReply);
            subscribeNotification((short) 603, this::uponDataNotification);
            subscribeNotification((short) 608, this::uponUnitNotification);
            registerTimerHandler(IssueOperation.TIMER_CODE, this::uponIssueOperation);

        } catch (HandlerRegistrationException e) {
            // A registration failure is only printed; init still continues and may send the
            // bootstrap request even though some replies will then have no handler.
            e.printStackTrace();
        }

        // Only the node started with application.bootstrap=true creates the key space. The rest of
        // the setup chain starts from its reply, so other nodes create collections only through
        // unit notifications.
        if (bootstrap) {
            CreateKeySpaceRequest request = new CreateKeySpaceRequest("GMV");
            sendRequest(request, Nimbus.PROTOCOL_ID);
        }
    }

    /**
     * Reacts to Nimbus announcing a collection by switching it to replicated reads and writes with
     * remote delete. The key space is always GMV regardless of the notification's keySpaceID,
     * which is only logged. The reply lands in uponModifyCollection, which creates this
     * satellite's structures there.
     */
    private void uponUnitNotification(UnitNotification notification, short protoID) {
        CommonOperationType type = notification.getType();
        String keySpaceID = notification.getKeySpaceID();
        String collectionID = notification.getCollectionID();
        logger.warn("Received unit notification with type {} from keySpace {} with collection {}", type, keySpaceID,
                collectionID);

        String opID = generateOpID();
        ModifyNimbusCollectionConfig config = new ModifyNimbusCollectionConfig("GMV", collectionID,
                NimbusReplicationReadPolicies.REPLICATE_READ,
                NimbusReplicationUpWritePolicies.REPLICATE_WRITE,
                NimbusReplicationDeletePolicies.REMOTE_DELETE);
        ModifyCollectionRequest request = new ModifyCollectionRequest("GMV", collectionID, opID, config);

        sendRequest(request, Nimbus.PROTOCOL_ID);
    }

    /**
     * Only logs the pushed object change; no local state depends on it.
     */
    private void uponDataNotification(ObjectDataNotification notification, short protoID) {
        CommonOperationType type = notification.getType();
        String objectID = notification.getObjectID();
        String collectionID = notification.getCollectionID();
        Object result = notification.getResult();

        logger.warn("Received notification with type {} from lecture {} with identifer {} with value {}", type,
                collectionID, objectID, result);
    }

    /**
     * Timer callback: picks a random operation type, sends its Nimbus requests through the helper,
     * and records the returned GMVRequest under the same opID the requests carry. Types not listed
     * in the switch send nothing.
     */
    private void uponIssueOperation(IssueOperation timer, long timerID) {
        GMVOperationType opType = GMVOperationType.randomOperation();
        String opID = generateOpID();
        GMVRequest request = null;

        switch (opType) {
            case READ_SATELLITE:
                request = readSatelliteInfo(opID);
                break;
            case UPDATE_EPHEMERIDES:
                // Each of the EPHEMERIDES_ORBITAL_ELEMENTS_SIZE values is drawn uniformly from [0,
                // 1).
                request = updateEphemerides(opID, ThreadLocalRandom.current().doubles(Constants.EPHEMERIDES_ORBITAL_ELEMENTS_SIZE).toArray());
                break;
            default:
                break;
        }

        pendingRequests.put(opID, request);
    }

    /**
     * First step after bootstrap. On OK it requests the three collections, all with the same
     * replicated read and up-write policies. Each collection's reply is handled on its own in
     * uponCreateCollection, in whatever order they arrive. On error nothing further is created.
     */
    private void uponCreateKeySpaceReply(CreateKeySpaceReply reply, short protoID) {
        if (reply.getStatus() != CommonOperationStatus.OK) {
            logger.error("An error ocurred with message {}!", reply.getMessage());
            return;
        }

        Properties collectionProps = new Properties();
        collectionProps.put("readPolicy", NimbusReplicationReadPolicies.REPLICATE_READ);
        collectionProps.put("upwritePolicy", NimbusReplicationUpWritePolicies.REPLICATE_WRITE);
        CreateCollectionRequest requestODTS = new CreateCollectionRequest("GMV", "ODTS", collectionProps);
        CreateCollectionRequest requestEphemerides = new CreateCollectionRequest("GMV", "EPHEMERIDES", collectionProps);
        CreateCollectionRequest requestFailDic = new CreateCollectionRequest("GMV", "FAILDICTIONARY", collectionProps);

        sendRequest(requestODTS, Nimbus.PROTOCOL_ID);
        sendRequest(requestEphemerides, Nimbus.PROTOCOL_ID);
        sendRequest(requestFailDic, Nimbus.PROTOCOL_ID);
    }

    /**
     * On OK, builds the structures of the collection named in the reply. A failed creation is only
     * logged, and no structures are then created for that collection.
     */
    private void uponCreateCollection(CreateCollectionReply reply, short protoID) {
        if (reply.getStatus() != CommonOperationStatus.OK) {
            logger.error("An error ocurred with message {}!", reply.getMessage());
            return;
        }

        String collectionID = reply.getCollectionID();
        logger.warn(String.format("Collection %s created with status %s and message %s", collectionID,
                reply.getStatus(), reply.getMessage()));
        bootstrapStructures(collectionID);
    }

    /**
     * After a unit-notification reconfiguration succeeds, builds this satellite's structures in
     * the reconfigured collection, which also lets a testing node start its timer if it has not
     * yet.
     */
    private void uponModifyCollection(ModifyCollectionReply reply, short protoID) {
        if (reply.getStatus() != CommonOperationStatus.OK) {
            logger.error("An error ocurred with message {}!", reply.getMessage());
            return;
        }

        logger.warn(
                "Received operation modify collection with keyspace {} from collection {},  status code {} and message {}",
                reply.getKeySpace(), reply.getCollectionID(), reply.getStatus(), reply.getMessage());

        String collectionID = reply.getCollectionID();

        bootstrapStructures(collectionID);
    }

    /**
     * Handles replies that carry only a status, such as register updates. The request is removed
     * before the status is checked, so a failed update is dropped without a retry. Replies whose
     * ID is not pending, for example those to the untracked create requests, stop after logging.
     */
    private void uponStatusReply(ExecuteStatusReply reply, short protoID) {
        logger.warn(
                "Received operation type {} with identifier {} from collection {},  status code {} and message {}",
                reply.getOperationType(),
                reply.getObjectID(), reply.getCollection(),
                reply.getStatus(),
                reply.getMessage());

        String opID = reply.getReqID();

        GMVRequest request = pendingRequests.remove(opID);

        if (request == null) {
            return;
        }

        if (reply.getStatus() != CommonOperationStatus.OK) {
            logger.error("Status: {}", reply.getStatus());
            logger.error("Message: {}", reply.getMessage());
            return;
        }

        String collectionID = reply.getCollection();
        String objectID = reply.getObjectID();
        GMVOperationType opType = request.getOpType();
        switch (opType) {
            case UPDATE_EPHEMERIDES:
                handleUpdateEphemerides(collectionID, objectID);
                break;
            default:
                break;
        }
    }

    /**
     * Handles replies that carry a value. A READ_SATELLITE request receives several such replies
     * under one opID, one per collection, so the entry is looked up with get rather than removed
     * until all have arrived.
     */
    private void uponObjectReply(ExecuteObjectReply reply, short protoID) {
        logger.warn(
                "Received operation type {} with identifier {} from collection {} with status code {} and value {} and message {}",
                reply.getOperationType(),
                reply.getObjectID(), reply.getCollection(),
                reply.getStatus(),
                reply.getResult(),
                reply.getMessage());

        String opID = reply.getReqID();

        GMVRequest request = pendingRequests.get(opID);

        if (request == null) {
            return;
        }

        if (reply.getStatus() != CommonOperationStatus.OK) {
            logger.error("Status: {}", reply.getStatus());
            logger.error("Message: {}", reply.getMessage());
            // The request can no longer gather all its responses.
            pendingRequests.remove(opID);
            return;
        }

        String collectionID = reply.getCollection();
        Object result = reply.getResult();
        String objectID = reply.getObjectID();
        Class<? extends Object> type = reply.getResultType();

        GMVOperationType opType = request.getOpType();
        switch (opType) {
            case READ_SATELLITE:
                // Stores the value tagged with its collection. Once the count reaches the number
                // fixed when the request was built, the combined result is processed.
                request.addResponse(collectionID, objectID, result, type);
                if (request.hasAllResponses()) {
                    handleReadSatellite(request);
                }
                break;
            default:
                break;
        }

        // Removal uses the same completeness check, so a request leaves the map once its expected
        // response count is reached, or at its first failed reply. For single-response requests,
        // that is the first reply.
        if (request.hasAllResponses()) {
            pendingRequests.remove(opID);
        }
    }

    // Retrieves the satellite's ODTS, ephemerides and fail dictionary entries
    private GMVRequest readSatelliteInfo(String opID) {
        // The three reads share one opID, so their ExecuteObjectReply results are collected by the
        // same GMVRequest in uponObjectReply. Each read fetches the whole per-satellite map, keyed
        // by satelliteID, from its collection.
        ReplicatedOperation satelliteMap = new ReplicatedOperation(CommonOperationType.READ,
                satelliteID, ReplicatedStructuresOperations.MAP_GET);
        ExecuteRequest satelliteRequest = new ExecuteRequest("GMV", "ODTS", opID, satelliteMap);

        ReplicatedOperation ephemeridesMap = new ReplicatedOperation(CommonOperationType.READ,
                satelliteID, ReplicatedStructuresOperations.MAP_GET);
        ExecuteRequest ephemeridesRequest = new ExecuteRequest("GMV", "EPHEMERIDES", opID, ephemeridesMap);

        ReplicatedOperation failDictMap = new ReplicatedOperation(CommonOperationType.READ,
                satelliteID, ReplicatedStructuresOperations.MAP_GET);
        ExecuteRequest failDictRequest = new ExecuteRequest("GMV", "FAILDICTIONARY", opID, failDictMap);

        sendRequest(satelliteRequest, Nimbus.PROTOCOL_ID);
        sendRequest(ephemeridesRequest, Nimbus.PROTOCOL_ID);
        sendRequest(failDictRequest, Nimbus.PROTOCOL_ID);

        // Built after the sends, and stored by the caller, with the number of replies that must
        // arrive before handleReadSatellite runs.
        GMVRequest request = new GMVRequest(opID, GMVOperationType.READ_SATELLITE, Constants.READ_SATELLITE_EXPECTED_RESPONSES);
        return request;
    }

    // Update current satellite ephemerides
    private GMVRequest updateEphemerides(String opID, double[] orbitalElements) {
        // The array is stored as its text form; for example {0.25, 0.5} becomes "[0.25, 0.5]",
        // which is what handleEphemeridesInfo later logs.
        StringType type = new StringType(Arrays.toString(orbitalElements));
        // Targets the same object ID that initializeEphemerides creates, so the write lands in the
        // orbitalElements register inside this satellite's map.
        ReplicatedOperation ephemeridesReg = new ReplicatedOperation(CommonOperationType.UPDATE,
                Utils.generateEphemeridesObjectID(satelliteID, "orbitalElements"),
                ReplicatedStructuresOperations.REGISTER_SET, type);
        ExecuteRequest ephemeridesRequest = new ExecuteRequest("GMV", "EPHEMERIDES", opID, ephemeridesReg);

        sendRequest(ephemeridesRequest, Nimbus.PROTOCOL_ID);

        GMVRequest request = new GMVRequest(opID, GMVOperationType.UPDATE_EPHEMERIDES, Constants.UPDATE_EPHEMERIDES_EXPECTED_RESPONSES);
        return request;
    }

    /**
     * Responses are dispatched by collection name. These names must match the ones created in
     * uponCreateKeySpaceReply, and any other name is ignored.
     */
    private void handleReadSatellite(GMVRequest request) {

        List<GMVRequest.GMVResponse> responses = request.getResponses();
        for (GMVRequest.GMVResponse response : responses) {
            switch (response.getCollectionID()) {
                case "ODTS":
                    handleODTSInfo(response);
                    break;
                case "EPHEMERIDES":
                    handleEphemeridesInfo(response);
                    break;
                case "FAILDICTIONARY":
                    handleFailDictionaryInfo(response);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expects the value to be the satellite's ODTS map. It looks up each inner CRDT by the key
     * Utils.generateCRDTKey builds from the field name and data type; the name and type must match
     * those used when the object was created in initializeODTS.
     */
    private void handleODTSInfo(GMVRequest.GMVResponse response) {
        logger.warn("Reading ODTS information of satellite {}", response.getObjectID());
        DeltaOORMap odts = (DeltaOORMap) response.getValue();

        // A multi-value register may hold several concurrent values; extractResult keeps whichever
        // the iterator returns first.
        String satellitePosition = extractResult(((DeltaMVRegister) odts.get(
                Utils.generateCRDTKey("satellitePosition", ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER))).get());
        String satelliteVelocity = extractResult(((DeltaMVRegister) odts.get(
                Utils.generateCRDTKey("satelliteVelocity", ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER))).get());
        String satelliteClock = extractResult(((DeltaMVRegister) odts.get(
                Utils.generateCRDTKey("satelliteClock", ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER))).get());
        String gsPosition = extractResult(((DeltaMVRegister) odts.get(
                Utils.generateCRDTKey("gsPosition", ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER))).get());
        String gsVelocity = extractResult(((DeltaMVRegister) odts.get(
                Utils.generateCRDTKey("gsVelocity", ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER))).get());
        // The covariance matrix is read in full as rows of MatrixResult, not reduced to a single
        // value.
        List<List<MatrixResult>> covarianceMatrix = ((DeltaMatrix) odts.get(
                Utils.generateCRDTKey("covarianceMatrix", ReplicatedStructuresOperations.ReplicatedDataTypes.MATRIX))).get();

        logger.warn("SP:{} SV:{} SC:{} GP:{} GS:{} CM:{}", satellitePosition, satelliteVelocity, satelliteClock,
                gsPosition, gsVelocity, covarianceMatrix);

    }

    /**
     * Same lookup scheme as handleODTSInfo, over the two registers created by
     * initializeEphemerides.
     */
    private void handleEphemeridesInfo(GMVRequest.GMVResponse response) {
        logger.warn("Reading ephemerides information of satellite {}", response.getObjectID());
        DeltaOORMap ephemerides = (DeltaOORMap) response.getValue();

        // This local satelliteID is the value stored in the register and shadows the field of the
        // same name.
        String satelliteID = extractResult(((DeltaMVRegister) ephemerides.get(
                Utils.generateCRDTKey("satelliteID", ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER))).get());

        String orbitalElements = extractResult(((DeltaMVRegister) ephemerides.get(
                Utils.generateCRDTKey("orbitalElements", ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER))).get());

        logger.warn("SID:{} OE:{}", satelliteID, orbitalElements);
    }

    private void handleFailDictionaryInfo(GMVRequest.GMVResponse response) {
        // Not implemented
    }

    /**
     * Completion of a successful ephemerides write; only logged.
     */
    private void handleUpdateEphemerides(String collectionID, String objectID) {
        logger.warn("Updated ephemerides on collection {} and object {}", collectionID, objectID);
    }

    // Event based. Using timers for periodic execution after bootstrapping
    private void bootstrapStructures(String collectionID) {
        // The collection IDs here must match the names created in uponCreateKeySpaceReply.
        // Any other ID creates no structures.
        switch (collectionID) {
            case "ODTS":
                initializeODTS();
                break;
            case "EPHEMERIDES":
                initializeEphemerides();
                break;
            case "FAILDICTIONARY":
                initializeFailDict();
                break;
            default:
                break;
        }

        // In testing mode the first bootstrapped collection starts the one periodic timer, firing
        // first after 5000 ms and then every testingInterval ms.
        if (testing && !issuing) {
            issuing = true;
            setupPeriodicTimer(new IssueOperation(), 5000, this.testingInterval);
        }
    }

    /**
     * Creates this satellite's map in ODTS, then six inner objects: five registers and one matrix,
     * with IDs from Utils.generateODTSObjectID so that they nest under that map.
     */
    private void initializeODTS() {
        // ODTS Map => (SatelliteID, (SatellitePosition, SatelliteVelocity,
        // SatelliteClock, GsPosition, GsVelocity, CovarianceMatrix))
        ReplicatedCreateStructOperation satelliteIDInnerMap = new ReplicatedCreateStructOperation(
                CommonOperationType.CREATE_OBJECT,
                ReplicatedStructuresOperations.ReplicatedDataTypes.MAP, satelliteID);
        // These create requests carry no opID and are never added to pendingRequests, so their
        // replies are only logged.
        ExecuteRequest requestSatelliteStruc = new ExecuteRequest("GMV", "ODTS", satelliteIDInnerMap);

        ReplicatedCreateStructOperation satellitePosition = new ReplicatedCreateStructOperation(
                CommonOperationType.CREATE_OBJECT,
                ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER, Utils.generateODTSObjectID(satelliteID, "satellitePosition"));
        ExecuteRequest requestSatellitePosition = new ExecuteRequest("GMV", "ODTS", satellitePosition);

        ReplicatedCreateStructOperation satelliteVelocity = new ReplicatedCreateStructOperation(
                CommonOperationType.CREATE_OBJECT,
                ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER, Utils.generateODTSObjectID(satelliteID, "satelliteVelocity"));
        ExecuteRequest requestSatelliteVelocity = new ExecuteRequest("GMV", "ODTS", satelliteVelocity);

        ReplicatedCreateStructOperation satelliteClock = new ReplicatedCreateStructOperation(
                CommonOperationType.CREATE_OBJECT,
                ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER, Utils.generateODTSObjectID(satelliteID, "satelliteClock"));
        ExecuteRequest requestSatelliteClock = new ExecuteRequest("GMV", "ODTS", satelliteClock);

        ReplicatedCreateStructOperation gsPosition = new ReplicatedCreateStructOperation(
                CommonOperationType.CREATE_OBJECT,
                ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER, Utils.generateODTSObjectID(satelliteID, "gsPosition"));
        ExecuteRequest requestGsPosition = new ExecuteRequest("GMV", "ODTS", gsPosition);

        ReplicatedCreateStructOperation gsVelocity = new ReplicatedCreateStructOperation(
                CommonOperationType.CREATE_OBJECT,
                ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER, Utils.generateODTSObjectID(satelliteID, "gsVelocity"));
        ExecuteRequest requestGsVelocity = new ExecuteRequest("GMV", "ODTS", gsVelocity);

        ReplicatedCreateStructOperation covMatrix = new ReplicatedCreateStructOperation(
                CommonOperationType.CREATE_OBJECT,
                ReplicatedStructuresOperations.ReplicatedDataTypes.MATRIX, Utils.generateODTSObjectID(satelliteID, "covarianceMatrix"));
        ExecuteRequest requestCovMatrix = new ExecuteRequest("GMV", "ODTS", covMatrix);

        // The map is sent first, ahead of the inner objects whose IDs refer to it.
        sendRequest(requestSatelliteStruc, Nimbus.PROTOCOL_ID);
        sendRequest(requestSatellitePosition, Nimbus.PROTOCOL_ID);
        sendRequest(requestSatelliteVelocity, Nimbus.PROTOCOL_ID);
        sendRequest(requestSatelliteClock, Nimbus.PROTOCOL_ID);
        sendRequest(requestGsPosition, Nimbus.PROTOCOL_ID);
        sendRequest(requestGsVelocity, Nimbus.PROTOCOL_ID);
        sendRequest(requestCovMatrix, Nimbus.PROTOCOL_ID);
    }

    /**
     * Creates this satellite's map in EPHEMERIDES and its two registers. The orbitalElements ID
     * here is the one updateEphemerides writes to.
     */
    private void initializeEphemerides() {
        // Ephemerides Map => (SatelliteID, (SatelliteID, OrbitalElements))
        ReplicatedCreateStructOperation satelliteIDInnerMap = new ReplicatedCreateStructOperation(
                CommonOperationType.CREATE_OBJECT,
                ReplicatedStructuresOperations.ReplicatedDataTypes.MAP, satelliteID);
        ExecuteRequest requestSatelliteStruc = new ExecuteRequest("GMV", "EPHEMERIDES", satelliteIDInnerMap);

        ReplicatedCreateStructOperation satelliteIDStruct = new ReplicatedCreateStructOperation(
                CommonOperationType.CREATE_OBJECT,
                ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER, Utils.generateEphemeridesObjectID(satelliteID, "satelliteID"));
        ExecuteRequest requestSatelliteIDStruc = new ExecuteRequest("GMV", "EPHEMERIDES", satelliteIDStruct);

        ReplicatedCreateStructOperation orbitalElements = new ReplicatedCreateStructOperation(
                CommonOperationType.CREATE_OBJECT,
                ReplicatedStructuresOperations.ReplicatedDataTypes.REGISTER, Utils.generateEphemeridesObjectID(satelliteID, "orbitalElements"));
        ExecuteRequest requestOrbitalElements = new ExecuteRequest("GMV", "EPHEMERIDES", orbitalElements);

        sendRequest(requestSatelliteStruc, Nimbus.PROTOCOL_ID);
        sendRequest(requestSatelliteIDStruc, Nimbus.PROTOCOL_ID);
        sendRequest(requestOrbitalElements, Nimbus.PROTOCOL_ID);
    }

    /**
     * Only the per-satellite map is created; no inner objects are defined for this collection.
     */
    private void initializeFailDict() {
        // FailDictionary Map => (SatelliteID, ...)
        ReplicatedCreateStructOperation satelliteIDInnerMap = new ReplicatedCreateStructOperation(
                CommonOperationType.CREATE_OBJECT,
                ReplicatedStructuresOperations.ReplicatedDataTypes.MAP, satelliteID);
        ExecuteRequest requestSatelliteStruc = new ExecuteRequest("GMV", "FAILDICTIONARY", satelliteIDInnerMap);

        sendRequest(requestSatelliteStruc, Nimbus.PROTOCOL_ID);
    }

    /**
     * Returns the text of the first element in iteration order, or null when the collection is
     * empty, for example for a register that has never been set.
     */
    private String extractResult(Collection<SerializableType> collection) {
        Iterator<SerializableType> iterator = collection.iterator();
        if (iterator.hasNext())
            return iterator.next().toString();
        return null;
    }

    /**
     * A random UUID is the key in pendingRequests and the reqID that replies echo back, so
     * distinct operations cannot share an entry.
     */
    private String generateOpID() {
        return UUID.randomUUID().toString();
    }


}
