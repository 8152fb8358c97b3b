package pt.unl.di.novasys.babel.webservices;

import jakarta.ws.rs.container.AsyncResponse;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import pt.unl.di.novasys.babel.webservices.application.GenericWebServiceProtocol;
import pt.unl.di.novasys.babel.webservices.application.GenericWebServiceProtocol.WebServiceOperation;
import pt.unl.di.novasys.babel.webservices.utils.EndpointPath;
import pt.unl.di.novasys.babel.webservices.utils.PendingResponse;

/***
 * Abstract class used to implement a generic Web Interface.
 ***/
public abstract class GenericWebAPI implements WebAPICallback{

	/**
	 * Seconds a suspended REST request may wait for triggerResponse. After that the container ends
	 * it, by default with 503, unless a timeout handler is set.
	 */
	private static final int DEFAULT_TIMEOUT = 5;

	//Register messages that are waiting for a reply from the protocol
	protected Map<String, PendingResponse> pendingResponses;
	protected GenericWebServiceProtocol babelApp;
	
	/**
	 * Constructor.
	 */
	public GenericWebAPI() {
		this.babelApp = null;
		this.pendingResponses = new ConcurrentHashMap<>();		
	}
	
	/**
	 * Constructor.
	 * @param babelApp
	 */
	public GenericWebAPI(GenericWebServiceProtocol babelApp) {
		this.babelApp = babelApp;
		this.pendingResponses = new ConcurrentHashMap<>();
	}
	
	/**
	 * Returns null if the ID is unknown or was already removed, so each reply can be matched at
	 * most once.
	 */
	protected PendingResponse removePendingResponse(String opUniqueID) {
		return this.pendingResponses.remove(opUniqueID);
	}
	
	/**
	 * Send a valued request to the implemented Web Service Protocol.
	 * @param opType			Request type
	 * @param value			Value to be used in the request
	 * @param endpoint		Path pointing to the requested endpoint (ex: arrays contain the items by order, their values are used as keys in maps)
	 * @param response		Async which is going to return the result
	 */
	public void sendRequest(WebServiceOperation opType, Object value, EndpointPath endpoint, AsyncResponse response) {
		// A random ID per request lets concurrent requests be told apart when their replies
		// arrive.
		String uniqueID = UUID.randomUUID().toString();
		response.setTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
		PendingResponse newPendingResponse = new PendingResponse(uniqueID, opType, endpoint, response);
		// Registered before dispatch, so a reply sent during or right after the protocol call
		// still finds its entry.
		this.pendingResponses.put(uniqueID, newPendingResponse);
		
		switch (opType) {
		case CREATE:
			// Passing this as the callback routes the reply back to this object's triggerResponse.
			babelApp.create(uniqueID, value, this, endpoint);
			break;
		case UPDATE:
			babelApp.update(uniqueID, value, this, endpoint);
			break;
		case READ:
			babelApp.read(uniqueID, value, this, endpoint);
			break;
		case DELETE:
			babelApp.delete(uniqueID, value, this, endpoint);
			break;		
		// Unreachable while the enum has only these four constants.
		default:
			break;
		}
	}
	
	/**
	 * Send a non-valued request to the implemented Web Service Protocol.
	 * @param opType			Request type
	 * @param restEndpoint		Path pointing to the requested endpoint (ex: arrays contain the items by order, their values are used as keys in maps)
	 * @param response		Async which is going to return the result
	 */
	public void sendRequest(WebServiceOperation opType, EndpointPath restEndpoint, AsyncResponse response) {
		String uniqueID = UUID.randomUUID().toString();
		response.setTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
		PendingResponse newPendingResponse = new PendingResponse(uniqueID, opType, restEndpoint, response);
		this.pendingResponses.put(uniqueID, newPendingResponse);
		switch (opType) {
		case CREATE:
			
			// With no value, the protocol receives null as the value.
			babelApp.create(uniqueID, null, this, restEndpoint);
			break;
		case UPDATE:
			babelApp.update(uniqueID, null, this, restEndpoint);
			break;
		case READ:
			babelApp.read(uniqueID, null, this, restEndpoint);
			break;
		case DELETE:
			babelApp.delete(uniqueID, null, this, restEndpoint);
			break;		
		default:
			break;
		}
	}
}
