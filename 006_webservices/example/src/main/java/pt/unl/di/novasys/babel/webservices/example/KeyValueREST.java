/*
 * Maps POST, GET, PUT and DELETE on kv/{key} to the protocol's create, read, update and delete
 * operations. The key from the URL becomes the endpoint path, and the request body, where there is
 * one, becomes the value. Each method suspends its HTTP response and passes the AsyncResponse to
 * sendRequest. triggerResponse later looks the pending entry up by operation id and resumes it
 * with the protocol's status and body.
 */
package pt.unl.di.novasys.babel.webservices.example;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.MediaType;

import pt.unl.di.novasys.babel.webservices.application.GenericWebServiceProtocol.WebServiceOperation;
import pt.unl.di.novasys.babel.webservices.rest.GenericREST;
import pt.unl.di.novasys.babel.webservices.utils.GenericWebAPIResponse;
import pt.unl.di.novasys.babel.webservices.utils.PendingResponse;

/***
 * REST resource of the key-value protocol: /rest/kv/{key} answers POST, GET, PUT and DELETE with
 * plain text. /rest/test comes from GenericREST.
 ***/
@Path(GenericREST.PATH)
@Produces(MediaType.TEXT_PLAIN)
public class KeyValueREST extends GenericREST {

	private static final String KEY_PATH = "kv/{key}";

	@POST
	@Path(KEY_PATH)
	@Consumes(MediaType.TEXT_PLAIN)
	public void create(@PathParam("key") String key, String value, @Suspended AsyncResponse ar) {
		// The lambda is the EndpointPath, and its path is the URL key, so a POST to kv/a with body
		// 1 stores 1 under key a.
		sendRequest(WebServiceOperation.CREATE, value, () -> key, ar);
	}

	@GET
	@Path(KEY_PATH)
	public void read(@PathParam("key") String key, @Suspended AsyncResponse ar) {
		sendRequest(WebServiceOperation.READ, () -> key, ar);
	}

	@PUT
	@Path(KEY_PATH)
	@Consumes(MediaType.TEXT_PLAIN)
	public void update(@PathParam("key") String key, String value, @Suspended AsyncResponse ar) {
		sendRequest(WebServiceOperation.UPDATE, value, () -> key, ar);
	}

	@DELETE
	@Path(KEY_PATH)
	public void delete(@PathParam("key") String key, @Suspended AsyncResponse ar) {
		sendRequest(WebServiceOperation.DELETE, () -> key, ar);
	}

	@Override
	public void triggerResponse(String opUniqueID, GenericWebAPIResponse response) {
		PendingResponse pending = removePendingResponse(opUniqueID);
		// With no pending entry for the id, there is no response to resume.
		if (pending == null) {
			return;
		}
		// Errors carry a message, successes the value.
		Object entity = response.hasMessage() ? response.getMessage() : response.getValue();
		resumeResponse(pending.getAr(), response.getStatusCode(), entity);
	}
}
