/*
 * Keeps values in a map keyed by the endpoint path and answers each create, read, update and
 * delete hook through the given callback. Each answer is one response tagged with the operation
 * id. Create answers CONFLICT when the key already exists. Read, update and delete answer
 * NOT_FOUND when the key is missing. On success the response carries the value: the stored one for
 * create, read and update, and the removed one for delete.
 */
package pt.unl.di.novasys.babel.webservices.example;

import jakarta.ws.rs.core.Response.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import pt.unl.di.novasys.babel.webservices.WebAPICallback;
import pt.unl.di.novasys.babel.webservices.application.GenericWebServiceProtocol;
import pt.unl.di.novasys.babel.webservices.utils.EndpointPath;
import pt.unl.di.novasys.babel.webservices.utils.GenericWebAPIResponse;

/***
 * A Web Service protocol that keeps its values in memory, keyed by the endpoint path.
 ***/
public class KeyValueProtocol extends GenericWebServiceProtocol {

	public static final String PROTO_NAME = "KeyValueProtocol";
	public static final short PROTO_ID = 600;

	/**
	 * Only touched by the *Async hooks, which the public entry points run one at a time.
	 */
	private final Map<String, Object> values = new HashMap<>();

	public KeyValueProtocol() {
		super(PROTO_NAME, PROTO_ID);
	}

	@Override
	public void init(Properties props) {
		// Requests arrive through the public entry points, so no handler is registered.
	}

	@Override
	protected void createAsync(String opUniqueID, Object value, WebAPICallback callback, Optional<EndpointPath> endpointPath) {
		String key = key(endpointPath);
		// containsKey is used rather than get, so a key stored with a null value still counts as
		// present.
		if (values.containsKey(key)) {
			callback.triggerResponse(opUniqueID, new GenericWebAPIResponse(Status.CONFLICT, "Key " + key + " already has a value"));
			return;
		}
		values.put(key, value);
		// Every path through a hook ends after exactly one triggerResponse, so each operation id
		// gets one answer.
		callback.triggerResponse(opUniqueID, new GenericWebAPIResponse(Status.CREATED, value));
	}

	@Override
	protected void readAsync(String opUniqueID, Object value, WebAPICallback callback, Optional<EndpointPath> endpointPath) {
		String key = key(endpointPath);
		if (!values.containsKey(key)) {
			callback.triggerResponse(opUniqueID, missing(key));
			return;
		}
		callback.triggerResponse(opUniqueID, new GenericWebAPIResponse(values.get(key)));
	}

	@Override
	protected void updateAsync(String opUniqueID, Object value, WebAPICallback callback, Optional<EndpointPath> endpointPath) {
		String key = key(endpointPath);
		if (!values.containsKey(key)) {
			callback.triggerResponse(opUniqueID, missing(key));
			return;
		}
		// Replaces the value only for an existing key. Update never creates a key.
		values.put(key, value);
		callback.triggerResponse(opUniqueID, new GenericWebAPIResponse(value));
	}

	@Override
	protected void deleteAsync(String opUniqueID, Object value, WebAPICallback callback, Optional<EndpointPath> endpointPath) {
		String key = key(endpointPath);
		if (!values.containsKey(key)) {
			callback.triggerResponse(opUniqueID, missing(key));
			return;
		}
		// remove returns the old value, so the response carries what was deleted.
		callback.triggerResponse(opUniqueID, new GenericWebAPIResponse(values.remove(key)));
	}

	/**
	 * Requests without a path all share the empty key.
	 */
	private static String key(Optional<EndpointPath> endpointPath) {
		return endpointPath.map(EndpointPath::getPath).orElse("");
	}

	private static GenericWebAPIResponse missing(String key) {
		// A response with a status and a message. KeyValueREST sends the message as the body in
		// place of a value.
		return new GenericWebAPIResponse(Status.NOT_FOUND, "No value for key " + key);
	}
}
