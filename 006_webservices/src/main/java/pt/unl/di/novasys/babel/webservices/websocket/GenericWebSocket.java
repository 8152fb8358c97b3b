/*
 * Abstract WebSocket server endpoint bound to the root path, on which subclasses supply the
 * message handling. Each open connection gets its own endpoint instance. onOpen stores that
 * instance's session and adds it to a static set shared by all instances. onClose removes it from
 * both the babel application and that set. broadcast walks the set to push one message to every
 * connected client.
 */
package pt.unl.di.novasys.babel.webservices.websocket;

import jakarta.websocket.EncodeException;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.webservices.GenericWebAPI;
import pt.unl.di.novasys.babel.webservices.WebAPIListener;
import pt.unl.di.novasys.babel.webservices.application.GenericWebServiceProtocol;

@ServerEndpoint("/")
public abstract class GenericWebSocket extends GenericWebAPI implements WebAPIListener {

    private static final Logger logger = LogManager.getLogger(GenericWebSocket.class);

    public static final String PATH = "/";

    // Websocket attributes
    protected Session session;
    /**
     * A copy-on-write set lets broadcast iterate over a snapshot while other threads open or close
     * sessions, without a ConcurrentModificationException.
     */
    protected static Set<GenericWebSocket> sessions = new CopyOnWriteArraySet<>();

    public GenericWebSocket(GenericWebServiceProtocol babelApp) {
        super(babelApp);
        this.pendingResponses = new ConcurrentHashMap<>();
    }

    @OnOpen
    public void onOpen(Session session) throws IOException {

        // Keep the session and register this endpoint for broadcasts
        this.session = session;
        sessions.add(this);
    }

    @OnMessage
    public abstract void onMessage(Session session, String message) throws IOException;

    @OnClose
    public void onClose(Session session) throws IOException {
        logger.debug("Session {} was closed", session.getId());
        // Both removals are needed; otherwise broadcast keeps trying to send to a closed session.
        babelApp.removeWSInstance(this);
        sessions.remove(this);
    }

    @OnError
    public void onError(Session session, Throwable throwable) {
        // Errors are only logged, and the session is not closed here.
        logger.error("Error on WS with ID {}. \nMessage: {}", session.getId(), throwable.getMessage());
    }

    // Sends the message to every registered endpoint
    protected static void broadcast(Object message) throws IOException, EncodeException {
        sessions.forEach(endpoint -> {
            // Locks the endpoint so that two concurrent broadcasts cannot write through the same
            // blocking remote at once.
            synchronized (endpoint) {
                try {
                    // A failure on one endpoint is caught here, so delivery to the remaining
                    // endpoints continues and broadcast itself does not throw.
                    endpoint.session.getBasicRemote().sendObject(message);
                } catch (IOException | EncodeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
