package pt.unl.di.novasys.babel.webservices.application;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.webservices.WebAPICallback;
import pt.unl.di.novasys.babel.webservices.rest.GenericREST;
import pt.unl.di.novasys.babel.webservices.utils.EndpointPath;
import pt.unl.di.novasys.babel.webservices.websocket.GenericWebSocket;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;

/***
 * Abstract class used to implement a generic Web Service protocol.
 ***/
public abstract class GenericWebServiceProtocol extends GenericProtocol{

	/**
	 * Each operation maps to one public entry point and its *Async hook below.
	 */
	public enum WebServiceOperation{
		CREATE,READ,UPDATE,DELETE;
	}
	
	private static final Logger logger = LogManager.getLogger(GenericWebServiceProtocol.class);
	
	/**
	 * Static, so one reference is shared by every subclass and instance.
	 */
	protected static GenericWebServiceProtocol instance;	
	
	/**
	 * Set semantics: registering the same object twice keeps a single entry.
	 */
	private Set<GenericREST> restInstances;
	private Set<GenericWebSocket> wsInstances;	

	//Register messages that are waiting for a reply from the protocol
	private Map<String, WebAPICallback> callbacks;
	
	/**
	 * Both sets and the callback map exist before any instance can register.
	 */
	protected GenericWebServiceProtocol(String protoName, short protoId) {
		super(protoName, protoId);
		restInstances = new HashSet<GenericREST>();
		wsInstances = new HashSet<GenericWebSocket>();
		callbacks = new HashMap<String,WebAPICallback>();
	}

	/**
	 * Registers a new WebSocket intance, which will be used to dispatch updates.
	 * @param wsInstance
	 */
	public void registerWSInstance(GenericWebSocket wsInstance) {
		wsInstances.add(wsInstance);
		logger.info("New WebSocket instance: {}", wsInstance.getClass().getSimpleName());
	}
	
	/**
	 * Registers a new REST intance, which will be used to dispatch updates.
	 * @param restInstance
	 */
	public void registerRestInstance(GenericREST restInstance) {
		restInstances.add(restInstance);
		logger.info("New REST instance: {}", restInstance.getClass().getSimpleName());
	}

	/**
	 * Removes a WebSocket intance, which will no longer be used to dispatch updates.
	 * @param wsInstance
	 */
	public void removeWSInstance(GenericWebSocket wsInstance) {
		wsInstances.remove(wsInstance);
		logger.info("Removed WebSocket instance: {}", wsInstance.getClass().getSimpleName());
	}
	
	/**
	 * Removes a REST intance, which will no longer be used to dispatch updates.
	 * @param restInstance
	 */
	public void removeRestInstance(GenericREST restInstance) {
		restInstances.remove(restInstance);
		logger.info("Removed REST instance: {}", restInstance.getClass().getSimpleName());
	}
	
	/**
	 * Returns REST intances.
	 * @return Set<GenericRest>
	 */
	protected Set<GenericREST> getRestInstances() {
		return restInstances;
	}
	
	/**
	 * Returns WebSocket intances.
	 * @return Set<GenericWebSocket>
	 */
	protected Set<GenericWebSocket> getWSInstances() {
		return wsInstances;
	}
	
	/**
	 * A second put with the same ID replaces the earlier callback.
	 */
	protected void putCallback(String opUniqueID, WebAPICallback callback) {
		callbacks.put(opUniqueID, callback);
	}

	/**
	 * Returns null when no callback is stored for the ID. Removal means each callback is handed
	 * out at most once.
	 */
	protected WebAPICallback removeCallback(String opUniqueID) {

		return callbacks.remove(opUniqueID);
	}
	
	/**
	 * [Client interface] Create a value in the Web Service Protocol.
	 * @param opUniqueID The unique identifier of the request.
	 * @param value The value to be created. It can be of any type.
	 * @param callback Used to receive the response for the request, which can be of any type.
	 * 
	 */
	public synchronized void create(String opUniqueID, Object value, WebAPICallback callback) {
		// Every public entry point locks this object, so only one *Async hook runs at a time per
		// protocol. A slow hook delays every other request on the same instance.
		Optional<EndpointPath> optional = Optional.empty();
		synchronized (this) {
			createAsync(opUniqueID,value,callback,optional);
		}	
	}
	
	/**
	 * [Client interface] Create a value in a given endpoint of the Web Service Protocol.
	 * @param opUniqueID The unique identifier of the request.
	 * @param value The value to be created. It can be of any type.
	 * @param callback Used to receive the response for the request, which can be of any type.
	 * 
	 */
	public synchronized void create(String opUniqueID, Object value, WebAPICallback callback, EndpointPath endpointPath) {
		// Optional.of throws NullPointerException on a null path. Callers without a path must use
		// the three-argument overload, which passes an empty Optional.
		Optional<EndpointPath> optional = Optional.of(endpointPath);
		synchronized (this) {
			createAsync(opUniqueID, value, callback, optional);
		}
	}
	
	/**
	 * [Babel interface] Method called by create with the objective of having a non-blocking create.
	 * @param opUniqueID The unique identifier of the request.
	 * @param value The value to be created. It can be of any type.
	 * @param callback Used to receive the response for the request, which can be of any type.
	 * @param endpointPath The endpoint path (if the value is present). 
	 * 
	 */
	protected abstract void createAsync(String opUniqueID, Object value, WebAPICallback callback, Optional<EndpointPath> endpointPath);
	
	/**
	 * [Client interface] Update a value in the Web Service Protocol.
	 * @param opUniqueID The unique identifier of the request.
	 * @param value The value to be updated. It can be of any type.
	 * @param callback Used to receive the response for the request, which can be of any type.
	 * 
	 */
	public synchronized void update(String opUniqueID, Object value, WebAPICallback callback) {
		// Same as create: no path, so the hook gets an empty Optional.
		Optional<EndpointPath> optional = Optional.empty();
		synchronized (this) {
			updateAsync(opUniqueID, value, callback, optional);
		}	
	}
	
	/**
	 * [Client interface] Update a value in a given endpoint of the Web Service Protocol.
	 * @param opUniqueID The unique identifier of the request.
	 * @param value The value to be updated. It can be of any type.
	 * @param callback Used to receive the response for the request, which can be of any type.
	 * 
	 */
	public synchronized void update(String opUniqueID, Object value, WebAPICallback callback, EndpointPath endpointPath) {
		// A null endpointPath throws NullPointerException here.
		Optional<EndpointPath> optional = Optional.of(endpointPath);
		synchronized (this) {
			updateAsync(opUniqueID, value, callback, optional);
		}	
	}
	
	/**
	 * [Babel interface] Method called by update with the objective of having a non-blocking update.
	 * @param opUniqueID The unique identifier of the request.
	 * @param value The value to be updated. It can be of any type.
	 * @param callback Used to receive the response for the request, which can be of any type.
	 * @param endpointPath The endpoint path (if the value is present). 
	 * 
	 */
	protected abstract void updateAsync(String opUniqueID, Object value, WebAPICallback callback, Optional<EndpointPath> endpointPath);
	
	/**
	 * [Client interface] Read a value in the Web Service Protocol.
	 * @param opUniqueID The unique identifier of the request.
	 * @param callback Used to receive the response for the request, which can be of any type.
	 * 
	 */
	public synchronized void read(String opUniqueID, Object value, WebAPICallback callback) {
		// Read and delete also carry a value, passed through unchanged. GenericWebAPI passes null
		// when it has none.
		Optional<EndpointPath> optional = Optional.empty();
		synchronized (this) {
			readAsync(opUniqueID, value, callback, optional);
		}	
	}
	
	/**
	 * [Client interface] Read a value in a given endpoint of the Web Service Protocol.
	 * @param opUniqueID The unique identifier of the request.
	 * @param callback Used to receive the response for the request, which can be of any type.
	 * 
	 */
	public synchronized void read(String opUniqueID, Object value, WebAPICallback callback, EndpointPath endpointPath) {
		// A null endpointPath throws NullPointerException before the hook runs.
		Optional<EndpointPath> optional = Optional.of(endpointPath);
		synchronized (this) {
			readAsync(opUniqueID, value, callback, optional);
		}	
	}
	
	/**
	 * [Babel interface] Method called by read with the objective of having a non-blocking read.
	 * @param opUniqueID The unique identifier of the request.
	 * @param callback Used to receive the response for the request, which can be of any type.
	 * @param endpointPath The endpoint path (if the value is present). 
	 * 
	 */
	protected abstract void readAsync(String opUniqueID, Object value, WebAPICallback callback, Optional<EndpointPath> endpointPath);
	
	/**
	 * [Client interface] Delete a value in the Web Service Protocol.
	 * @param opUniqueID The unique identifier of the request.
	 * @param callback Used to receive the response for the request, which can be of any type.
	 * 
	 */
	public synchronized void delete(String opUniqueID, Object value, WebAPICallback callback) {
		// No path, so deleteAsync sees an empty Optional.
		Optional<EndpointPath> optional = Optional.empty();
		synchronized (this) {
			deleteAsync(opUniqueID, value, callback, optional);
		}	
	}
	
	/**
	 * [Client interface] Delete a value in a given endpoint of the Web Service Protocol.
	 * @param opUniqueID The unique identifier of the request.
	 * @param callback Used to receive the response for the request, which can be of any type.
	 * 
	 */
	public synchronized void delete(String opUniqueID, Object value, WebAPICallback callback, EndpointPath endpointPath) {
		// A null endpointPath throws NullPointerException here.
		Optional<EndpointPath> optional = Optional.of(endpointPath);
		synchronized (this) {
			deleteAsync(opUniqueID, value, callback, optional);
		}	
	}
	
	/**
	 * [Babel interface] Method called by delete with the objective of having a non-blocking delete.
	 * @param opUniqueID The unique identifier of the request.
	 * @param callback Used to receive the response for the request, which can be of any type.
	 * @param endpointPath The endpoint path (if the value is present). 
	 * 
	 */
	protected abstract void deleteAsync(String opUniqueID, Object value, WebAPICallback callback, Optional<EndpointPath> endpointPath);
	
}
