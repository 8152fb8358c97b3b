package pt.unl.di.novasys.babel.webservices.utils;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.IOException;

/**
 * This filter adds the CORS headers to every REST response, so that pages served from any origin
 * can call the REST services.
 *
 */
public class CORSFilter implements ContainerResponseFilter {

	/**
	 * Any origin may call the services, with the usual headers and methods.
	 */
	private static final String ALLOWED_ORIGIN = "*";
	private static final String ALLOWED_HEADERS = "origin, content-type, accept, authorization";
	private static final String ALLOWED_METHODS = "GET, POST, PUT, DELETE, OPTIONS, HEAD";

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
		// Runs on every response, resumed asynchronous ones included.
		MultivaluedMap<String, Object> headers = responseContext.getHeaders();
		headers.putSingle("Access-Control-Allow-Origin", ALLOWED_ORIGIN);
		headers.putSingle("Access-Control-Allow-Headers", ALLOWED_HEADERS);
		headers.putSingle("Access-Control-Allow-Methods", ALLOWED_METHODS);
	}
}
