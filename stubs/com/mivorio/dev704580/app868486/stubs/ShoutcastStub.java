package com.mivorio.dev704580.app868486.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * STUB written for this project, for runs and tests only: a Shoutcast (v1) server's two faces on
 * the StubServer. "/stream" is the live stream: the tone from stubs/www/tracks looped, with ICY
 * headers; it ends after a few seconds' worth instead of running forever. "/7.html" is the status
 * page, "current,status,peak,max,unique,bitrate,song title", sent only to browsers as the real
 * server does.
 */
public final class ShoutcastStub {
	public static final String	SONG_TITLE	= "Stub Radio - Test Tone, Live";
	static final int			BITRATE		= 128;

	private ShoutcastStub() {
	}

	public static void register(StubServer server, File root) {
		server.handle("/7.html", exchange -> {
			String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			if (agent == null || !agent.contains("Mozilla")) {
				StubServer.respond(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
				return;
			}
			String body = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
					+ "3,1,7,100,2," + BITRATE + "," + SONG_TITLE + "</body></html>";
			StubServer.respond(exchange, 200, "text/html", body.getBytes("UTF-8"));
		});
		server.handle("/stream", exchange -> stream(exchange, Files.readAllBytes(new File(root, "tracks/remote_tone.mp3").toPath())));
	}

	private static void stream(HttpExchange exchange, byte[] tone) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", "Stub Radio");
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < 16; i++)
			body.write(tone);
		exchange.sendResponseHeaders(200, body.size());
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body.toByteArray());
		}
	}
}
