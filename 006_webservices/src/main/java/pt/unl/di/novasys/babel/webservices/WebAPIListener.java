package pt.unl.di.novasys.babel.webservices;

/**
 * Generic interface used to receive and dispatch web service values.
 *
 *
 */
public interface WebAPIListener {

	/**
	 * Hands one value to the listener. Its type is left to the implementation.
	 */
	void sendMessage(Object message);
	
}
