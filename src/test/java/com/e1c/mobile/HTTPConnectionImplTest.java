package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HTTPConnectionImplTest {
	ActivityController<App> mApp;
	HttpServer mServer;
	/** What the server got: "METHOD X-Test body" a request. */
	List<String> mRequests = new ArrayList<>();
	Engine mEngine;

	@Before
	public void start() throws Exception {
		mApp = Engine.launch(null);
		// Made after launch, so its mark lies past NativeAppInit and its log holds only this
		// test's lines.
		mEngine = new Engine();
		// Port 0 lets the system pick a free port, which url() reads back.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A request without an X-Test header records the text "null", as the PUT case expects.
			mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + body);
			boolean missing = exchange.getRequestURI().getPath().equals("/missing");
			// The 12000 z's make a large body, which body() must rebuild from however many
			// NativeWriteResult lines it arrives in.
			byte[] reply = (missing ? "no such page" : "got " + body + "z".repeat(12000)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Tag", "one");
			exchange.getResponseHeaders().add("Tag", "two");
			exchange.sendResponseHeaders(missing ? 404 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		// The longest matching context path wins, so /gone skips the recording handler; a length
		// of -1 sends the 404 with no body.
		mServer.createContext("/gone", exchange -> exchange.sendResponseHeaders(404, -1));
		mServer.start();
	}

	@After
	public void stop() {
		mServer.stop(0);
		mApp.pause().stop().destroy();
	}

	String url(String aPath) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + aPath;
	}

	/** The body that the engine got for aControl, from all its NativeWriteResult calls. */
	String body(long aControl) {
		String prefix = "NativeWriteResult(" + aControl + ", ";
		// Strips the prefix and the closing parenthesis from each matching line and joins the
		// pieces in log order.
		return mEngine.log().stream().filter(l -> l.startsWith(prefix))
				.map(l -> l.substring(prefix.length(), l.length() - 1)).collect(Collectors.joining());
	}

	@Test
	public void requestsCarryMethodHeaderBodyAndEngineGetsTheResponse() throws Exception {
		HTTPConnectionImpl get = HTTPConnectionImpl.create(1, url("/a"), "GET");
		get.addRequestHeader("X-Test", "h1");
		get.setTimeout(0);
		get.sendRequest(null, null, false);
		// A GET carries no body, which leaves the trailing space.
		assertEquals("GET h1 ", mRequests.get(0));
		assertTrue(mEngine.got("NativeResultStatus(1, 200)"));
		assertTrue(mEngine.got("NativeAddResponseHeader(1, Tag: one)"));
		assertTrue(mEngine.got("NativeAddResponseHeader(1, Tag: two)"));
		assertEquals("got " + "z".repeat(12000), body(1));

		HTTPConnectionImpl post = HTTPConnectionImpl.create(2, url("/b"), "POST");
		post.addRequestHeader("X-Test", "h2");
		post.setBody("name=value".getBytes(StandardCharsets.UTF_8));
		post.sendRequest(null, null, false);
		assertEquals("POST h2 name=value", mRequests.get(1));

		File file = File.createTempFile("body", ".txt");
		Files.writeString(file.toPath(), "from a file");
		HTTPConnectionImpl put = HTTPConnectionImpl.create(3, url("/c"), "PUT");
		put.setBodyFromFile(file.getPath());
		put.sendRequest(null, null, false);
		assertEquals("PUT null from a file", mRequests.get(2));
	}

	@Test
	public void errorStatusDeliversItsBodyAndFailuresReachNativeError() throws Exception {
		HTTPConnectionImpl.create(4, url("/missing"), "GET").sendRequest(null, null, false);
		assertTrue(mEngine.got("NativeResultStatus(4, 404)"));
		assertEquals("no such page", body(4));
		HTTPConnectionImpl.create(8, url("/gone"), "GET").sendRequest(null, null, false);
		assertTrue(mEngine.got("NativeResultStatus(8, 404)"));

		// Binding port 0 and closing the socket at once gives a port that nothing listens on, so
		// the connect is refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		HTTPConnectionImpl.create(5, "http://127.0.0.1:" + closedPort + "/", "GET").sendRequest(null, null, false);
		assertTrue(mEngine.log().get(mEngine.log().size() - 1).startsWith("NativeError(5, Connection refused"));

		HTTPConnectionImpl.create(7, url("/"), "PATCH").sendRequest(null, null, false);
		HTTPConnectionImpl bad = HTTPConnectionImpl.create(6, "no-scheme", "GET");
		bad.addRequestHeader("X-Test", "x");
		bad.setBody(new byte[] { 1 });
		bad.sendRequest(null, null, false);
		List<String> lines = mEngine.log();
		assertEquals(Arrays.asList("NativeError(6, no protocol: no-scheme)"), lines.subList(lines.size() - 1, lines.size()));
		// Lines for controls 6 and 7, plus NativeError lines for 8, must number exactly two, one
		// of them the error for 6 checked above.
		assertEquals(2, lines.stream().filter(l -> l.matches("\\w+\\([67], .*|NativeError\\(8.*")).count());
	}
}
