package pt.unl.di.novasys.babel.webservices.rest;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import pt.unl.di.novasys.babel.webservices.GenericWebAPI;
import pt.unl.di.novasys.babel.webservices.application.GenericWebServiceProtocol;
import pt.unl.di.novasys.babel.webservices.utils.ServerConfig;

/***
 * This class serves as a template for external applications implement REST services.
 * **/
@Path(GenericREST.PATH)
public abstract class GenericREST extends GenericWebAPI {

	public static final String PATH = "/";
	
	/**
	 * Injected by Jersey. It holds the properties set on the ResourceConfig in
	 * ServerConfig.buildServerContext.
	 */
	@Inject
	Configuration config;
	
	/**
	 * Used to initialise the resource.
	 * Called by Jersey Server.
	 */
	@PostConstruct
	public void initialize() {
		// Runs after injection, so config is set. The cast throws ClassCastException if the
		// property holds another type. Each resource instance Jersey creates registers itself with
		// the protocol.
		this.babelApp = (GenericWebServiceProtocol) config.getProperty(ServerConfig.REST_BABEL_PROPERTY);
		this.babelApp.registerRestInstance(this);
	}
	/**
	 * Helper function used to update resumed calls.
	 * @param ar
	 * @param statusCode
	 * @param entity
	 */
	protected void resumeResponse(AsyncResponse ar, Response.Status statusCode, Object entity) {
		// An AsyncResponse resumes only once. resume returns false if the request was already
		// resumed or timed out.
		Response response = Response
				   .status(statusCode)
				   .entity(entity)
				   .build();
		ar.resume(response);
	}
	
	/**
	 * Helper function used to update resumed calls with only status and a message.
	 * @param ar
	 * @param statusCode
	 * @param message
	 */
	protected void resumeStatusResponse(AsyncResponse ar, Response.Status statusCode, String message) {
		Response response = Response
				   .status(statusCode)
				   .entity(message)
				   .build();
		ar.resume(response);
	}
	
	/**
	 * Test endpoint used to check if the resource service is running correctly in Babel.
	 * @return A Response with a 200-ok answer 
	 */
	@GET
	@Path("/test")
	@Produces(MediaType.TEXT_PLAIN)
	public Response test() {
		// Depends on initialize having set babelApp.
		String message = "Application being used: " + babelApp.getProtoName();

		return Response
				.status(Response.Status.OK)
				.entity(message)
				.build();
	}
	
	
}
