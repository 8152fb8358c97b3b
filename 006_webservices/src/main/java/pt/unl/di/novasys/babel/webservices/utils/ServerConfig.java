package pt.unl.di.novasys.babel.webservices.utils;

import jakarta.websocket.DeploymentException;
import jakarta.websocket.server.ServerEndpoint;
import jakarta.websocket.server.ServerEndpointConfig;
import jakarta.ws.rs.Path;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

import pt.unl.di.novasys.babel.webservices.application.GenericWebServiceProtocol;
import pt.unl.di.novasys.babel.webservices.rest.GenericREST;
import pt.unl.di.novasys.babel.webservices.websocket.GenericWebSocket;

/***
 * This class is responsible for initialising the Web Service.
 ***/
public class ServerConfig {
	private static Logger logger = LogManager.getLogger(ServerConfig.class);
	/**
	 * Boxed so that toString can supply the default to Properties.getProperty.
	 */
	private static final Integer DEFAULT_PORT = 8080;
	/**
	 * localhost resolves to a loopback address, so by default the server is not reachable from
	 * other hosts.
	 */
	private static final String DEFAULT_ADDRESS = "localhost";
	/**
	 * Priority given to the CORSFilter registration. JAX-RS orders filters by this value.
	 */
	private static final int FILTER_BINDING_PRIORITY = 1;

	/**
	 * Servlet mapping for every REST resource, so a resource at /test is served at /rest/test.
	 */
	public static final String REST_BASE_ENDPOINT = "/rest/*";
	public static final String WS_BASE_ENDPOINT = "/ws/*";
	public static final String DEFAULT_SERVLET = "default";
	public static final String DEFAULT_ENDPOINT = "/";
	/**
	 * A relative path, resolved against the process working directory.
	 */
	public static final String DEFAULT_RESOURCES_PATH = ".";

	/**
	 * Keys read from the Babel configuration Properties.
	 */
	private static final String PROPS_ADDRESS = "webservice.serverAddress";
	private static final String PROPS_PORT = "webservice.serverPort";
	private static final String PROPS_REST_CLASSES = "webservice.restServices";
	private static final String PROPS_WS_CLASSES = "webservice.webSocketServices";
	private static final String PROPS_RESOURCE_PATH = "webservice.resourcePath";
	/**
	 * Class lists are split on commas only. Surrounding spaces stay part of each name.
	 */
	private static final String PROPS_SERVER_SEPARATOR = ",";

	/**
	 * Key shared by buildServerContext, which sets it, and GenericREST.initialize, which reads it.
	 */
	public static final String REST_BABEL_PROPERTY = "babelApp";

	/**
	 * Creates a new server.
	 * The server's Internet address is used, together with the default port (8080).
	 * @param servletContextHandler A ServletContextHandler to be used by the server.
	 * @param address The InetAddress of the server.
	 * @return the created Server
	 */
	public static Server createServer(ServletContextHandler servletContextHandler, InetAddress address) {
		// The port is fixed at 8080 in this overload.
		InetSocketAddress serverAddress = new InetSocketAddress(address, DEFAULT_PORT);

		Server server = new Server(serverAddress);
		server.setHandler(servletContextHandler);

		return server;
	}

	/**
	 * Creates a new server.
	 * @param servletContextHandler A ServletContextHandler to be used by the server.
	 * @param address The InetSocketAddress of the server.
	 * @return the created Server
	 */
	public static Server createServer(ServletContextHandler servletContextHandler, InetSocketAddress address) {
		Server server = new Server(address);
		server.setHandler(servletContextHandler);

		return server;
	}

	/**
	 * Creates a new server.
	 * The server's Internet address and port are used.
	 * @param servletContextHandler A ServletContextHandler to be used by the server.
	 * @param address The InetAddress of the server.
	 * @param port The port of the server.
	 * @return the created Server
	 */
	public static Server createServer(ServletContextHandler servletContextHandler, InetAddress address, int port) {
		InetSocketAddress serverAddress = new InetSocketAddress(address, port);

		Server server = new Server(serverAddress);
		server.setHandler(servletContextHandler);

		return server;
	}

	/**
	 * Creates a new server by using the given properties.
	 * @param servletContextHandler A ServletContextHandler to be used by the server.
	 * @param props The Properties from the Babel configuration.
	 * @return the created Server
	 * @throws UnknownHostException an exception occurs if the given host does not exist.
	 */
	public static Server createServer(ServletContextHandler servletContextHandler, Properties props) throws UnknownHostException {
		// May do a name lookup. An unresolvable host throws UnknownHostException.
		InetAddress address = InetAddress.getByName(props.getProperty(PROPS_ADDRESS, DEFAULT_ADDRESS));
		// A non-numeric port throws NumberFormatException. A port outside 0 to 65535 makes
		// InetSocketAddress throw IllegalArgumentException.
		int port = Integer.parseInt(props.getProperty(PROPS_PORT, DEFAULT_PORT.toString()));

		InetSocketAddress serverAddress = new InetSocketAddress(address, port);

		Server server = new Server(serverAddress);
		server.setHandler(servletContextHandler);

		return server;
	}

	/**
	 * Creates a new servlet context. More info at {@link #buildServerContext(ServletContextHandler, Set, Set, GenericWebServiceProtocol)}.
	 * @param wsClasses A Set of the WebSocket classes to use.
	 * @param restClasses A Set of the REST classes to use.
	 * @param babelApp The instance of GenericWebServiceProtocol that is running inside Babel. 
	 * @return A fully configured ServletContextHandler.
	 * @throws DeploymentException
	 * @throws IOException
	 */
	public static ServletContextHandler createServerContext(Set<Class<? extends GenericWebSocket>> wsClasses, Set<Class<? extends GenericREST>> restClasses, GenericWebServiceProtocol babelApp) throws DeploymentException, IOException {
		// SESSIONS turns on HTTP session support for the context.
		ServletContextHandler servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);

		return buildServerContext(servletContextHandler, wsClasses, restClasses, babelApp);
	}

	/**
	 * Creates a new servlet context with static files. More info at {@link #buildServerContext(ServletContextHandler, Set, Set, GenericWebServiceProtocol)}.
	 * @param wsClasses A Set of the WebSocket classes to use.
	 * @param restClasses A Set of the REST classes to use.
	 * @param babelApp The instance of GenericWebServiceProtocol that is running inside Babel. 
	 * @return A fully configured ServletContextHandler.
	 * @throws DeploymentException
	 * @throws IOException
	 */
	public static ServletContextHandler createServerContextWithStaticFiles(Set<Class<? extends GenericWebSocket>> wsClasses, Set<Class<? extends GenericREST>> restClasses, GenericWebServiceProtocol babelApp) throws DeploymentException, IOException  {
		ServletContextHandler servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);

		// DefaultServlet, added in buildServerContext, serves files from this base resource.
		servletContextHandler.setBaseResource(servletContextHandler.newResource(DEFAULT_RESOURCES_PATH));
		servletContextHandler.setContextPath("/");

		return buildServerContext(servletContextHandler, wsClasses, restClasses, babelApp);
	}


	/**
	 * Creates a new servlet context with static files. More info at {@link #buildServerContext(ServletContextHandler, Set, Set, GenericWebServiceProtocol)}.
	 * @param wsClasses A Set of the WebSocket classes to use.
	 * @param restClasses A Set of the REST classes to use.
	 * @param babelApp The instance of GenericWebServiceProtocol that is running inside Babel. 
	 * @param props The Properties from the Babel configuration, containing the resources path.
	 * @return A fully configured ServletContextHandler.
	 * @throws DeploymentException
	 * @throws IOException
	 */
	public static ServletContextHandler createServerContextWithStaticFiles(Set<Class<? extends GenericWebSocket>> wsClasses, Set<Class<? extends GenericREST>> restClasses, GenericWebServiceProtocol babelApp, Properties props) throws DeploymentException, IOException  {
		// Falls back to the working directory when the key is absent.
		String resourcePath= props.getProperty(PROPS_RESOURCE_PATH, DEFAULT_RESOURCES_PATH);

		ServletContextHandler servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);

		servletContextHandler.setBaseResource(servletContextHandler.newResource(resourcePath));
		servletContextHandler.setContextPath("/");

		return buildServerContext(servletContextHandler, wsClasses, restClasses, babelApp);
	}

	/**
	 * Generates a Set of WebSocket classes to use.
	 * The classes are obtained form the Properties from the Babel configuration.
	 * @param props The Properties from the Babel configuration.
	 * @return the set of classes, if they are correct.
	 */
	@SuppressWarnings("unchecked")
	public static Set<Class<? extends GenericWebSocket>> generateWebsocketServices (Properties props) {
		String ws = props.getProperty(PROPS_WS_CLASSES);
		// An absent key means no WebSocket services; an empty set is returned.
		if(ws == null) {
			return new HashSet<>();
		}
		// An empty value gives one empty name, which is not found and ends the process. "a.B, c.D"
		// yields " c.D", which is also not found.
		String[] classNames = ws.split(PROPS_SERVER_SEPARATOR);

		Set<Class<? extends GenericWebSocket>> classes = new HashSet<>();

		for (String className : classNames) {
			try {
				Class<?> parsedClass = Class.forName(className);
				if (!GenericWebSocket.class.isAssignableFrom(parsedClass)) {
					logger.error("Class " + className + " is not of type GenericWebSocket!");
					// Ends the whole JVM, Babel protocols included, not only the web service.
					System.exit(-1);
				}
				// The cast is backed by the isAssignableFrom check above.
				classes.add((Class<? extends GenericWebSocket>) parsedClass);
			} catch (ClassNotFoundException e) {
				logger.error("Class " + className + " not found!");
				System.exit(-1);
			}
		}

		return classes;
	}

	/**
	 * Generates a Set of REST classes to use.
	 * The classes are obtained form the Properties from the Babel configuration.
	 * @param props The Properties from the Babel configuration.
	 * @return the set of classes, if they are correct.
	 */
	@SuppressWarnings("unchecked")
	public static Set<Class<? extends GenericREST>> generateRestServices (Properties props) {
		String rs = props.getProperty(PROPS_REST_CLASSES);
		// An absent key means no REST services.
		if(rs == null) {
			return new HashSet<>();
		}
		// The same splitting rules apply as for WebSocket classes: commas only, with no trimming.
		String[] classNames = rs.split(PROPS_SERVER_SEPARATOR);

		Set<Class<? extends GenericREST>> classes = new HashSet<>();

		for (String className : classNames) {
			try {
				Class<?> parsedClass = Class.forName(className);
				if (!GenericREST.class.isAssignableFrom(parsedClass)) {
					logger.error("Class " + className + " is not of type GenericREST!");
					// A wrong type ends the whole JVM at configuration time.
					System.exit(-1);
				}
				classes.add((Class<? extends GenericREST>) parsedClass);
			} catch (ClassNotFoundException e) {
				logger.error("Class " + className + " not found!");
				System.exit(-1);
			}
		}

		return classes;
	}

	/**
	 * Generates a full servlet context. The servlet context will use the provided REST and WebSocket 
	 * classes. An instance of GenericWebServiceProtocol will also be bound to the REST classes through the
	 * REST_BABEL_PROPERTY property and to the WebSocket classes through their configurator, which is necessary
	 * for the communication with the Babel protocols.
	 * @param servletContextHandler A ServletContextHandler to be used, usually initialised with {@link #createServerContext(Set, Set, GenericWebServiceProtocol)} or {@link #createServerContextWithStaticFiles(Set, Set, GenericWebServiceProtocol)}.
	 * @param wsClasses A Set of the WebSocket classes to use.
	 * @param restClasses A Set of the REST classes to use.
	 * @param babelApp The instance of GenericWebServiceProtocol that is running inside Babel. 
	 * @return A fully configured ServletContextHandler.
	 * @throws DeploymentException
	 */
	private static ServletContextHandler buildServerContext (ServletContextHandler servletContextHandler, Set<Class<? extends GenericWebSocket>> wsClasses, Set<Class<? extends GenericREST>> restClasses, GenericWebServiceProtocol babelApp) throws DeploymentException {

		// The context is always served at the root, whatever the caller set before.
		servletContextHandler.setContextPath(DEFAULT_ENDPOINT);

		//Initialise web sockets
		JakartaWebSocketServletContainerInitializer.configure(servletContextHandler, (context, container) -> {

			for (Class<? extends GenericWebSocket> ws : wsClasses) {
				// Only the annotation's path is reused. The built config carries no encoders,
				// decoders or configurator from the annotation, only BabelWebSocketConfigurator.
				ServerEndpoint serverEndpoint = ws.getAnnotation(ServerEndpoint.class);
				if(serverEndpoint == null) {
					throw new DeploymentException("Class " + ws.getSimpleName() + "doesn't contain a ServerEndpoint annotation.");
				}
				ServerEndpointConfig endpointConfig = ServerEndpointConfig.Builder.create(ws, serverEndpoint.value())
						.configurator(new BabelWebSocketConfigurator(babelApp))
						.build();

				container.addEndpoint(endpointConfig);
			}

			// Can modify timeout limit.
			container.setDefaultMaxSessionIdleTimeout(0);
		});

		//Add rest controllers
		ResourceConfig resourceConfig = new ResourceConfig();

		for (Class<? extends GenericREST> rs : restClasses) {
			// Checked immediately, unlike the WebSocket check, so a missing @Path fails this call.
			Path path = rs.getAnnotation(Path.class);
			if(path == null) {
				throw new DeploymentException("Class " + rs.getSimpleName() + "doesn't contain a PATH annotation.");
			}
			resourceConfig.register(rs);
		}

		// Makes the protocol reachable through the injected Configuration in every REST resource.
		resourceConfig.property(REST_BABEL_PROPERTY, babelApp);
		resourceConfig.register(CORSFilter.class, FILTER_BINDING_PRIORITY);
		// One Jersey servlet serves all registered REST classes.
		ServletHolder holderRest = new ServletHolder(new ServletContainer(resourceConfig));
		servletContextHandler.addServlet(holderRest, REST_BASE_ENDPOINT);

		//Add static content
		ServletHolder holderPwd = new ServletHolder(DEFAULT_SERVLET, DefaultServlet.class);
		servletContextHandler.addServlet(holderPwd, DEFAULT_ENDPOINT);

		return servletContextHandler;
	}
}
