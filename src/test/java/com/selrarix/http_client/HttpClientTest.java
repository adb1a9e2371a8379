/*
 * Tests HttpClient.startRequest against a LocalServer on the loopback address. Each request's
 * outcome is the setResponse call it records: the request id, the status code and the body bytes.
 * Covers GET, POST, redirects handled by the client, a 404 response, and requests that fail to
 * connect.
 */
package com.selrarix.http_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;

// The engine's HTTP requests, answered through HttpClientNative.setResponse(id, status, body).
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest
{
	@Rule
	public final LocalServer server = new LocalServer();

	/**
	 * answer holds the recorded id, status and body; a null expected body means no bytes were
	 * delivered.
	 */
	private static void assertAnswer(long id, int status, String body, Object[] answer)
	{
		assertEquals(id, answer[0]);
		assertEquals(status, answer[1]);
		assertArrayEquals(body == null ? null : body.getBytes(), (byte[])answer[2]);
	}

	@Test
	public void getAndPostReachTheEngine() throws Exception
	{
		// A GET has no Content-Type header, so the echo prints "null" and then an empty body.
		assertAnswer(1, 200, "GET null ", LocalServer.answer(() -> HttpClient.startRequest(1, server.url + "/echo", null, null)));
		assertAnswer(2, 200, "POST text/plain score=7",
			LocalServer.answer(() -> HttpClient.startRequest(2, server.url + "/echo", "score=7".getBytes(), "text/plain")));
	}

	@Test
	public void followsRedirectsAndReportsFailures() throws Exception
	{
		// The client follows redirects itself, as it must where the connection does not (e.g. http to https).
		HttpURLConnection.setFollowRedirects(false);
		try
		{
			// The 302 from /moved carries an absolute URL, and the one from /relative carries the
			// bare path "echo", resolved against the request URL.
			assertAnswer(3, 200, "GET null ", LocalServer.answer(() -> HttpClient.startRequest(3, server.url + "/moved", null, null)));
			assertAnswer(7, 200, "GET null ", LocalServer.answer(() -> HttpClient.startRequest(7, server.url + "/relative", null, null)));
		}
		finally
		{ HttpURLConnection.setFollowRedirects(true); }
		// A 404 still delivers a body, the empty one, not null.
		assertAnswer(4, 404, "", LocalServer.answer(() -> HttpClient.startRequest(4, server.url + "/missing", null, null)));
		// An unknown scheme or a stopped server gives status 9999 with a null body.
		assertAnswer(5, 9999, null, LocalServer.answer(() -> HttpClient.startRequest(5, "nope://x", null, null)));
		server.stop();
		assertAnswer(6, 9999, null, LocalServer.answer(() -> HttpClient.startRequest(6, server.url + "/echo", null, null)));
	}
}
