/*
 * Drives HttpClient.handleRequest against a local server and checks the four values the engine is
 * given for each request: user data, status, content type and body. The echo route answers with
 * the method, the content type it saw and the body, so each expected body shows what was sent.
 * Failures of any kind come back as one fixed answer rather than an exception.
 */
package com.jaldevan.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selrarix.http_client.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;

// The engine's HTTP requests, answered through Native.setResponse(userData, status, contentType, body).
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest
{
	@Rule
	public final LocalServer server = new LocalServer();

	/**
	 * LocalServer.answer returns the arguments of one engine answer in call order, so index 0 is
	 * the user data and index 3 the body.
	 */
	private static void assertAnswer(long userData, int status, String type, byte[] body, Object[] answer)
	{
		assertEquals(userData, answer[0]);
		assertEquals(status, answer[1]);
		assertEquals(type, answer[2]);
		assertArrayEquals(body, (byte[])answer[3]);
	}

	@Test
	public void getAndPostReachTheEngine() throws Exception
	{
		// A null body makes a GET, and the content type passed is not sent with it, so the echo
		// shows null.
		assertAnswer(1, 200, "text/echo", "GET null ".getBytes(),
			LocalServer.answer(() -> HttpClient.handleRequest(server.url + "/echo", "text/plain", null, 1)));
		assertAnswer(2, 200, "text/echo", "POST text/plain score=7".getBytes(),
			LocalServer.answer(() -> HttpClient.handleRequest(server.url + "/echo", "text/plain", "score=7".getBytes(), 2)));
	}

	@Test
	public void followsRedirectsAndReportsFailures() throws Exception
	{
		// The client follows redirects itself, as it must where the connection does not (e.g. http to https).
		HttpURLConnection.setFollowRedirects(false);
		try
		{
			// Both redirecting routes must end at the echo route's GET answer even though
			// automatic following is off.
			assertAnswer(3, 200, "text/echo", "GET null ".getBytes(),
				LocalServer.answer(() -> HttpClient.handleRequest(server.url + "/moved", null, null, 3)));
			assertAnswer(7, 200, "text/echo", "GET null ".getBytes(),
				LocalServer.answer(() -> HttpClient.handleRequest(server.url + "/relative", null, null, 7)));
		}
		finally
		{ HttpURLConnection.setFollowRedirects(true); }
		// A 404 reaches the engine as its real status, not as a failure.
		assertEquals(404, LocalServer.answer(() -> HttpClient.handleRequest(server.url + "/missing", null, null, 4))[1]);
		byte[] failed = {0};
		// An unknown scheme fails before any connection and is reported as status 9999 with an
		// empty type and a one-byte zero body.
		assertAnswer(5, 9999, "", failed, LocalServer.answer(() -> HttpClient.handleRequest("nope://x", null, null, 5)));
		server.stop();
		// With the server stopped, the refused connection is reported in the same 9999 form.
		assertAnswer(6, 9999, "", failed, LocalServer.answer(() -> HttpClient.handleRequest(server.url + "/echo", null, null, 6)));
	}
}
