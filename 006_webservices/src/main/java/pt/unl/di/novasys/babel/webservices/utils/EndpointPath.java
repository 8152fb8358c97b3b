package pt.unl.di.novasys.babel.webservices.utils;

/**
 * This interface is used to return an endpoint path. 
 *
 *
 */
public interface EndpointPath {
	/**
	 * This function returns the endpoint path.
	 * @return String path.
	 */
	public String getPath();
}
