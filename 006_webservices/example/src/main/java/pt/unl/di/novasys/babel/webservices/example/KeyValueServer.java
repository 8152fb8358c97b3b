package pt.unl.di.novasys.babel.webservices.example;

import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;

import pt.unl.di.novasys.babel.webservices.utils.ServerConfig;
import pt.unl.fct.di.novasys.babel.core.Babel;

/***
 * Starts the key-value protocol in Babel and serves it over REST, WebSocket and static files,
 * as set in example.properties.
 ***/
public class KeyValueServer {

	private static final Logger logger = LogManager.getLogger(KeyValueServer.class);

	private static final String CONFIG_FILE = "/example.properties";
	private static final String PROPS_RESOURCE_PATH = "webservice.resourcePath";
	private static final String STATIC_FILES = "/static";

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (InputStream in = KeyValueServer.class.getResourceAsStream(CONFIG_FILE)) {
			props.load(in);
		}
		Server server = start(new Babel(), props);
		logger.info("Serving {} at {}", KeyValueProtocol.PROTO_NAME, server.getURI());
		server.join();
	}

	/**
	 * Registers and starts the protocol in the given runtime, then starts the web server.
	 * @return the started server
	 */
	public static Server start(Babel babel, Properties props) throws Exception {
		KeyValueProtocol protocol = new KeyValueProtocol();
		babel.registerProtocol(protocol);
		babel.start(props);

		// Without a folder in the properties, the static files come from the classpath.
		props.putIfAbsent(PROPS_RESOURCE_PATH, KeyValueServer.class.getResource(STATIC_FILES).toExternalForm());
		ServletContextHandler context = ServerConfig.createServerContextWithStaticFiles(
				ServerConfig.generateWebsocketServices(props), ServerConfig.generateRestServices(props), protocol, props);
		Server server = ServerConfig.createServer(context, props);
		server.start();
		return server;
	}
}
