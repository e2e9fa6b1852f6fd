/*
 * Runs a local HTTP server at /server in place of the game server and drives
 * KSHttpPost.sendRequest with registerPlayer requests, through an AsyncResponse that records a
 * success as its object and a failure as its error code. The handler decodes the postData form
 * field as JSON, asserts the container and request fields, logs each arrival and answers with the
 * current status and reply. An assertion failing inside the handler cannot fail the test directly,
 * so it is logged into arrivals and the exchange is closed; the test then sees a wrong arrivals
 * list or a failure code.
 */
package FendeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caldavex.erezir.AsyncResponse;
import com.caldavex.requests.RegisterPlayerRequest;
import com.caldavex.responses.SimpleResponse;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plays the game server at localhost:8888/server: checks postData and answers as told. */
@RunWith(RobolectricTestRunner.class)
public class KSHttpPostTest
{
	private HttpServer server;
	/**
	 * The test thread sets status and reply, and the server's thread reads them, hence volatile.
	 */
	private volatile int status = 200;
	private volatile String reply;
	/** Per post the server got: player name and how many replies were delivered by then. */
	private final List<String> arrivals = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Filled by the delegate on the main looper; synchronized because the server thread reads its
	 * size for the arrival log.
	 */
	private final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());

	private final AsyncResponse delegate = new AsyncResponse() {
		public void success(Object o) { results.add(o); }
		public void failure(int errorCode, String msg) { results.add(errorCode); }
	};

	@Before
	public void startServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8888), 0);
		server.createContext("/server", ex -> { try {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(form, form.startsWith("postData="));
			// substring(9) drops the nine characters of the "postData=" prefix checked just above
			// before URL-decoding the JSON.
			JsonObject c = JsonParser.parseString(URLDecoder.decode(form.substring(9), "UTF-8")).getAsJsonObject();
			JsonObject r = c.getAsJsonObject("request");
			assertEquals("container", c.get("msgType").getAsString());
			assertEquals("100", c.getAsJsonObject("requestID").get("clientID").getAsString());
			assertEquals("registerPlayer", r.get("msgType").getAsString());
			assertEquals("7", r.get("id").getAsString());
			// The name followed by the number of results delivered so far: "b1" means b reached
			// the server after one reply had reached the delegate.
			arrivals.add(r.get("name").getAsString() + results.size());
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(body); }
		} catch (Throwable t) { arrivals.add(t.toString()); ex.close(); } });
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/** Sends the requests together and delivers their results on the main thread. */
	private List<Object> post(String... names) throws InterruptedException
	{
		results.clear();
		arrivals.clear();
		for (String name : names)
			KSHttpPost.sendRequest(delegate, new RegisterPlayerRequest("7", name));
		// Polls for up to 10 seconds, idling the main looper every 5 ms so that callbacks posted
		// there run; the loop ends early once every request has a result.
		for (long end = System.currentTimeMillis() + 10000; results.size() < names.length && System.currentTimeMillis() < end;)
		{
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(names.length, results.size());
		return results;
	}

	@Test
	public void aRequestIsPostedAndItsReplyReachesSuccessTyped() throws Exception
	{
		reply = "{\"msgType\":\"simpleResponse\",\"errorCode\":0,\"message\":\"שלום\"}";
		Object o = post("דנה").get(0);
		assertEquals(List.of("דנה0"), arrivals);
		assertEquals(SimpleResponse.class, o.getClass());
		assertEquals("{\"errorCode\":0,\"message\":\"שלום\",\"msgType\":\"simpleResponse\"}", ((SimpleResponse)o).toJson());
	}

	@Test
	public void requestsSentTogetherGoOneAtATimeInOrder() throws Exception
	{
		reply = "{\"msgType\":\"simpleResponse\",\"errorCode\":0,\"message\":\"\"}";
		post("a", "b", "c");
		// each post reaches the server only after the reply to the one before it was delivered
		assertEquals(List.of("a0", "b1", "c2"), arrivals);
	}

	@Test
	public void failuresGiveTheirErrorCodes() throws Exception
	{
		reply = "{\"msgType\":\"simpleResponse\",\"errorCode\":0,\"message\":\"\"}";
		// A 500 status is delivered as failure code 1003.
		status = 500;
		assertEquals(List.of(1003), post("a"));
		status = 200;
		reply = "{\"msgType\":\"registerPlayer\",\"name\":\"x\"}"; // a request, not a response
		// A body that parses as JSON but is not a response type is delivered as 1001.
		assertEquals(List.of(1001), post("a"));
		// With the server stopped, the connection itself fails, which is delivered as 1002.
		server.stop(0);
		assertEquals(List.of(1002), post("a"));
	}
}
