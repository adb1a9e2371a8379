package com.selrarix.http_client;

import com.sun.net.httpserver.HttpServer;

import keengame.Engine;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetSocketAddress;

// An HTTP server on 127.0.0.1 for each of the two HTTP clients' tests: /echo answers 200 with the method, content type
// and body it got; /moved redirects there with a 302, /relative with a 302 to the relative path "echo"; any other
// path is not found (404).
public final class LocalServer extends ExternalResource
{
	private HttpServer server;
	public String url;

	@Override
	protected void before() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		redirect("/moved", url + "/echo");
		redirect("/relative", "echo");
		server.createContext("/echo", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
				+ new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.getResponseHeaders().add("Content-Type", "text/echo");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	private void redirect(String path, String location)
	{
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Location", location);
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
	}

	@Override
	protected void after()
	{
		stop();
	}

	public void stop()
	{
		server.stop(0);
	}

	// Runs the request, then waits (5 s at most) for its answer to reach the engine stand-in, and returns its arguments.
	public static Object[] answer(Runnable request) throws InterruptedException
	{
		int count = Engine.calls("setResponse").size();
		request.run();
		for(int waited = 0; Engine.calls("setResponse").size() == count && waited < 5000; waited += 10)
		{ Thread.sleep(10); }
		return Engine.calls("setResponse").get(count);
	}
}
