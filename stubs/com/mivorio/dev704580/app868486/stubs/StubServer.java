package com.mivorio.dev704580.app868486.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * STUB SERVER written for this project, for runs and tests only: a small HTTP server on loopback
 * standing in for the remote servers the app reads feeds, streams and downloads from. It serves
 * the files under stubs/www (e.g. /playlist.m3u, /tracks/remote_tone.mp3); more endpoints are
 * added with handle(path, handler). The app finds it through the remote_server_url setting.
 *
 * Run: see README.md (default port 8089, the default of R.string.remote_server_url).
 */
public class StubServer {
	private final HttpServer	server;

	/**
	 * Port 0 picks a free port.
	 */
	public StubServer(int port, File root) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		handle("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
			if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath()))
				respond(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			else
				respond(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		});
		ShoutcastStub.register(this, root);
	}

	/**
	 * Serves stubs/www, relative to the working directory (the project folder under Maven).
	 */
	public StubServer(int port) throws IOException {
		this(port, new File("stubs/www"));
	}

	public StubServer handle(String path, HttpHandler handler) {
		server.createContext(path, handler);
		return this;
	}

	public StubServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The base address, e.g. "http://127.0.0.1:8089/".
	 */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(code, head ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head)
				out.write(body);
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".mp3"))
			return "audio/mpeg";
		if (name.endsWith(".m3u"))
			return "audio/x-mpegurl";
		return "application/octet-stream";
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
		System.out.println("Stub server at " + stub.url());
	}
}
