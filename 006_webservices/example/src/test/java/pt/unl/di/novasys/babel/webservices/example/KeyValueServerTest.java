/*
 * Starts a key-value server with its Babel runtime on a free port before each test and stops both
 * afterwards, then drives it over HTTP and WebSocket through one shared HttpClient. The REST test
 * runs one key through create, update, delete and a final miss, and also checks the CORS origin
 * header and a static page. The WebSocket test checks that a create sent by one client reaches two
 * connected clients as the same JSON change. Helpers send single requests, and they collect whole
 * text messages into per-client queues that tests poll with a timeout.
 */
package pt.unl.di.novasys.babel.webservices.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.WebSocket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.core.Babel;

class KeyValueServerTest {

	private final HttpClient client = HttpClient.newHttpClient();
	private Babel babel;
	private Server server;
	private String base;

	@BeforeEach
	void start() throws Exception {
		Properties props = new Properties();
		try (InputStream in = KeyValueServer.class.getResourceAsStream("/example.properties")) {
			props.load(in);
		}
		// Port 0: the system picks a free one.
		props.setProperty("webservice.serverPort", "0");
		babel = new Babel();
		server = KeyValueServer.start(babel, props);
		// Reads the port actually bound from the first connector, since port 0 was requested;
		// requests always go to the loopback address.
		base = "127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
		babel.stop();
	}

	@Test
	void restRoundTrip() throws Exception {
		HttpResponse<String> test = send("GET", "/rest/test", null);
		assertEquals(200, test.statusCode());
		assertTrue(test.body().contains(KeyValueProtocol.PROTO_NAME));
		assertEquals("*", test.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

		// Expected codes are 201 on create and 200 on update and delete, followed by 404 once the
		// key is gone.
		assertEquals(201, send("POST", "/rest/kv/a", "one").statusCode());
		assertEquals("one", send("GET", "/rest/kv/a", null).body());
		assertEquals(200, send("PUT", "/rest/kv/a", "two").statusCode());
		assertEquals("two", send("GET", "/rest/kv/a", null).body());
		assertEquals(200, send("DELETE", "/rest/kv/a", null).statusCode());
		assertEquals(404, send("GET", "/rest/kv/a", null).statusCode());

		HttpResponse<String> page = send("GET", "/index.html", null);
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<html>"));
	}

	@Test
	void changeReachesEveryClient() throws Exception {
		BlockingQueue<String> first = new LinkedBlockingQueue<>();
		BlockingQueue<String> second = new LinkedBlockingQueue<>();
		WebSocket a = connect(first);
		WebSocket b = connect(second);
		// A reply to each proves both sessions are open on the server before the change.
		a.sendText("read k", true).join();
		assertTrue(poll(first).contains("\"status\":404"));
		b.sendText("read k", true).join();
		assertTrue(poll(second).contains("\"status\":404"));

		a.sendText("create k v", true).join();
		// The change is compared as an exact string, so the server's field order and spacing must
		// match this text.
		String change = "{\"op\":\"CREATE\",\"key\":\"k\",\"status\":201,\"value\":\"v\"}";
		assertEquals(change, poll(first));
		assertEquals(change, poll(second));

		a.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		b.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}

	private HttpResponse<String> send(String method, String path, String body) throws Exception {
		// Every request carries a text/plain content type whether or not it has a body; a null
		// body sends an empty one.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + base + path))
				.header("Content-Type", "text/plain")
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body))
				.build();
		return client.send(request, BodyHandlers.ofString());
	}

	private WebSocket connect(BlockingQueue<String> received) {
		return client.newWebSocketBuilder().buildAsync(URI.create("ws://" + base + "/ws"), new WebSocket.Listener() {
			private final StringBuilder text = new StringBuilder();

			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				// A message may arrive in several fragments, so parts are accumulated and queued
				// as one string only when the last part comes.
				text.append(data);
				if (last) {
					received.add(text.toString());
					text.setLength(0);
				}
				// Requests the next frame; without this the listener would receive nothing after
				// the current message.
				webSocket.request(1);
				// Returning null tells the client the data may be reused at once, which holds
				// because it was already copied into the builder.
				return null;
			}
		}).join();
	}

	private static String poll(BlockingQueue<String> received) throws InterruptedException {
		// Waits at most 5 seconds, so a lost broadcast fails the test instead of hanging it.
		String message = received.poll(5, TimeUnit.SECONDS);
		assertNotNull(message, "no message within 5 s");
		return message;
	}
}
