/*
 * Tracks one operation in flight: its ID, type, optional request payload and the responses
 * gathered so far. Each answered object is added through addResponse as a GMVResponse.
 * hasAllResponses compares the count of gathered responses with the expected count fixed at
 * construction, which is 1 unless a constructor sets it.
 */
package pt.unl.di.novasys.babel.tardis.usecases.gmv.structures;

import java.util.LinkedList;
import java.util.List;

import pt.unl.di.novasys.babel.tardis.usecases.gmv.utils.GMVOperationType;

public class GMVRequest {

    private String opID;
    /**
     * getResponses returns this same list, so callers see and can change it directly.
     */
    private List<GMVResponse> responses;
    private Object requestValue;
    private GMVOperationType opType;
    /**
     * No constructor rejects zero or negative values; with 0, hasAllResponses is true before any
     * response arrives.
     */
    private int expectedResponses;

    /**
     * Waits for one response and has no payload, so getRequestValue returns null.
     */
    public GMVRequest(String opID, GMVOperationType opType) {
        this.opID = opID;
        this.responses = new LinkedList<>();
        this.expectedResponses = 1;
        this.opType = opType;
        this.requestValue = null;
    }

    /**
     * For example, an expected count of 3 completes after the third addResponse.
     */
    public GMVRequest(String opID, GMVOperationType opType, int expectedResponses) {
        this.opID = opID;
        this.responses = new LinkedList<>();
        this.opType = opType;
        this.expectedResponses = expectedResponses;
        this.requestValue = null;
    }

    /**
     * Carries a payload but still waits for just one response.
     */
    public GMVRequest(String opID, GMVOperationType opType, Object requestBody) {
        this.opID = opID;
        this.responses = new LinkedList<>();
        this.opType = opType;
        this.expectedResponses = 1;
        this.requestValue = requestBody;
    }

    public GMVRequest(String opID, GMVOperationType opType, int expectedResponses, Object requestBody) {
        this.opID = opID;
        this.responses = new LinkedList<>();
        this.opType = opType;
        this.expectedResponses = expectedResponses;
        this.requestValue = requestBody;
    }

    public String getOpID() {
        return opID;
    }

    public List<GMVResponse> getResponses() {
        return responses;
    }

    /**
     * Appends every call, duplicates included, so a repeated answer still counts toward
     * completion.
     */
    public void addResponse(String collectionID, String objectID, Object result, Class<? extends Object> type) {
        this.responses.add(new GMVResponse(collectionID, objectID, result, type));
    }

    public int getExpectedResponses() {
        return expectedResponses;
    }

    /**
     * Exact equality: with 3 expected it becomes true on the third response and false again if a
     * fourth is added.
     */
    public boolean hasAllResponses() {
        return this.expectedResponses == this.responses.size();
    }

    public Object getRequestValue() {
        return requestValue;
    }

    public GMVOperationType getOpType() {
        return opType;
    }

    /**
     * Non-static inner class, so each response keeps a reference to the request that holds it.
     */
    public class GMVResponse {

        private String collectionID;
        private String objectID;
        private Object value;
        /**
         * Class recorded by the caller next to value, so readers know what to cast value to.
         */
        private Class<? extends Object> type;

        public GMVResponse(String collectionID, String objectID, Object value, Class<? extends Object> type) {
            this.collectionID = collectionID;
            this.objectID = objectID;
            this.value = value;
            this.type = type;
        }

        public String getObjectID() {
            return objectID;
        }

        public Object getValue() {
            return value;
        }

        public Class<? extends Object> getType() {
            return type;
        }

        public String getCollectionID() {
            return collectionID;
        }
    }
}
