package pt.unl.di.novasys.babel.webservices.utils;

import jakarta.ws.rs.container.AsyncResponse;

import pt.unl.di.novasys.babel.webservices.application.GenericWebServiceProtocol.WebServiceOperation;

/**
 * A pending response is a response which has not been executed yet.
 * It is needed when a REST service triggers an asynchronous request (headers  only sent after triggerResponse).
 *
 */
public class PendingResponse {

	/**
	 * All fields are set once in the constructor and have no setters.
	 */
	private String opUniqueID;
	private WebServiceOperation opType;
	private EndpointPath restEndpoint;
	/**
	 * The suspended request to resume when the matching reply arrives. It can be resumed only
	 * once.
	 */
	private AsyncResponse ar;
	
	/**
	 * Constructor.
	 * @param opUniqueID The unique identifier of the operation.
	 * @param opType The operation requested by a REST Interace.
	 * @param restEndpoint The path of the requested endpoint.
	 * @param ar The instance of the requested AsyncResponse, which was instantiated by the REST interface.
	 */
	public PendingResponse(String opUniqueID, WebServiceOperation opType, EndpointPath restEndpoint, AsyncResponse ar) {
		// The ID should equal the key this entry is stored under in pendingResponses.
		this.opUniqueID = opUniqueID;
		this.opType = opType;
		this.restEndpoint = restEndpoint;
		this.ar = ar;
	}

	/**
	 * Returns the operation unique identifier.
	 * @return The operation unique identifier as a String.
	 */
	public String getUniqueID() {
		return opUniqueID;
	}
	
	/**
	 * Returns the operation type of the request.
	 * @return The operation type as a WebSericeOperation.
	 */
	public WebServiceOperation getOpType() {
		return opType;
	}
	
	/**
	 * Returns the EndpointPath of the request.
	 * @return The EndpointPath of the request as a EndpointPath.
	 */
	public EndpointPath getRestEnpoint() {
		// Returns the same path that was sent to the protocol with the request.
		return restEndpoint;
	}
	
	/**
	 * Returns the AsyncResponse to be used for the request.
	 * @return  AsyncResponse instance to be used for the response.
	 */
	public AsyncResponse getAr() {
		return ar;
	}
	
}
