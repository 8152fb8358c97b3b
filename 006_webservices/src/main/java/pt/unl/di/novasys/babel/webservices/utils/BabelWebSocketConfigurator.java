/*
 * Builds the WebSocket endpoint objects the container asks for: each is created through its
 * class's constructor taking a GenericWebServiceProtocol, given the stored babelApp, checked to be
 * a GenericWebSocket, and registered with that protocol so it receives dispatched updates.
 */
package pt.unl.di.novasys.babel.webservices.utils;

import jakarta.websocket.server.ServerEndpointConfig;

import pt.unl.di.novasys.babel.webservices.application.GenericWebServiceProtocol;
import pt.unl.di.novasys.babel.webservices.websocket.GenericWebSocket;

/**
 * This configurator is responsible for creating the WebSocket services.
 *
 */
public class BabelWebSocketConfigurator extends ServerEndpointConfig.Configurator{

	private GenericWebServiceProtocol babelApp;
	
	/**
	 * Constructor.
	 * @param babelApp The instance of Babel which contains a Web Service active.
	 */
	public BabelWebSocketConfigurator(GenericWebServiceProtocol babelApp) {
		this.babelApp = babelApp;
	}
	
	@Override
	public <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {
        try {
            // The endpoint class must declare a constructor taking exactly one
            // GenericWebServiceProtocol; otherwise reflection throws and the catch turns that into
            // InstantiationException.
            T endpoint = endpointClass.getDeclaredConstructor(GenericWebServiceProtocol.class).newInstance(babelApp);

            if(!GenericWebSocket.class.isAssignableFrom(endpoint.getClass())) {
            	throw new InstantiationException();
            }
            
            // Registration comes after the type check, so the protocol's WebSocket set only gains
            // GenericWebSocket instances.
            babelApp.registerWSInstance((GenericWebSocket) endpoint);
            return endpoint;
        } catch (final Exception e) {
        	e.printStackTrace();
            // Also catches the exception thrown by the type check, so every failure reaches the
            // container as an InstantiationException without a cause attached.
            throw new InstantiationException();
        }		        
    }
	
}
