package pt.unl.di.novasys.babel.webservices.example;

import jakarta.websocket.EncodeException;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.webservices.application.GenericWebServiceProtocol;
import pt.unl.di.novasys.babel.webservices.application.GenericWebServiceProtocol.WebServiceOperation;
import pt.unl.di.novasys.babel.webservices.utils.EndpointPath;
import pt.unl.di.novasys.babel.webservices.utils.GenericWebAPIResponse;
import pt.unl.di.novasys.babel.webservices.utils.PendingResponse;
import pt.unl.di.novasys.babel.webservices.websocket.GenericWebSocket;
import pt.unl.di.novasys.babel.webservices.websocket.utils.JSONMessageEncoder;

/***
 * WebSocket of the key-value protocol at /ws. It takes the text commands "create KEY VALUE",
 * "read KEY", "update KEY VALUE" and "delete KEY", and answers with an Event as JSON: a change
 * goes to every open session, a read or a failure only to the session that asked.
 ***/
@ServerEndpoint(value = "/ws", encoders = JSONMessageEncoder.class)
public class KeyValueWebSocket extends GenericWebSocket {

	private static final Logger logger = LogManager.getLogger(KeyValueWebSocket.class);

	private static final String USAGE = "Commands: create KEY VALUE | read KEY | update KEY VALUE | delete KEY";

	/**
	 * What the clients receive. Null fields are left out of the JSON.
	 */
	public record Event(WebServiceOperation op, String key, int status, Object value, String message) {
	}

	/**
	 * Called by BabelWebSocketConfigurator, once per connection.
	 */
	public KeyValueWebSocket(GenericWebServiceProtocol babelApp) {
		super(babelApp);
	}

	@Override
	public void onMessage(Session session, String message) throws IOException {
		String[] words = message.trim().split("\\s+", 3);
		WebServiceOperation op = parse(words[0]);
		boolean withValue = op == WebServiceOperation.CREATE || op == WebServiceOperation.UPDATE;
		if (op == null || words.length != (withValue ? 3 : 2)) {
			sendMessage(new Event(op, null, Status.BAD_REQUEST.getStatusCode(), null, USAGE));
			return;
		}
		String uniqueID = UUID.randomUUID().toString();
		EndpointPath path = () -> words[1];
		pendingResponses.put(uniqueID, new PendingResponse(uniqueID, op, path, null));
		switch (op) {
		case CREATE:
			babelApp.create(uniqueID, words[2], this, path);
			break;
		case READ:
			babelApp.read(uniqueID, null, this, path);
			break;
		case UPDATE:
			babelApp.update(uniqueID, words[2], this, path);
			break;
		case DELETE:
			babelApp.delete(uniqueID, null, this, path);
			break;
		}
	}

	@Override
	public void triggerResponse(String opUniqueID, GenericWebAPIResponse response) {
		PendingResponse pending = removePendingResponse(opUniqueID);
		if (pending == null) {
			return;
		}
		Status status = response.getStatusCode();
		Event event = new Event(pending.getOpType(), pending.getRestEnpoint().getPath(), status.getStatusCode(),
				response.getValue(), response.hasMessage() ? response.getMessage() : null);
		if (pending.getOpType() == WebServiceOperation.READ || status.getFamily() != Status.Family.SUCCESSFUL) {
			sendMessage(event);
			return;
		}
		try {
			broadcast(event);
		} catch (IOException | EncodeException e) {
			logger.error("Broadcast failed: {}", e.getMessage());
		}
	}

	/**
	 * Sends a message to this session only.
	 */
	@Override
	public void sendMessage(Object message) {
		// Locks like broadcast does, so the two never send on this session at once.
		synchronized (this) {
			try {
				session.getBasicRemote().sendObject(message);
			} catch (IOException | EncodeException e) {
				logger.error("Send to session {} failed: {}", session.getId(), e.getMessage());
			}
		}
	}

	private static WebServiceOperation parse(String word) {
		for (WebServiceOperation op : WebServiceOperation.values()) {
			if (op.name().equalsIgnoreCase(word)) {
				return op;
			}
		}
		return null;
	}
}
