/*
 * Stand-in for the crash server that DumpHandler posts to, which can't be had here. It listens on
 * 127.0.0.1:80 and stores what it gets under the bugfile name, in a folder per script of the given
 * folder: the form field Stack for syslog_android.php, the posted bytes for
 * syslog_android_upload.php. Start it with: java stubs/com/weldabex/crash/CrashServer.java FOLDER
 */
package com.weldabex.crash;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CrashServer {

	private static final String SYSLOG = "syslog_android.php";
	private static final String UPLOAD = "syslog_android_upload.php";

	public static HttpServer start(final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (final String script : new String[] { SYSLOG, UPLOAD }) {
			server.createContext("/ty/crash/" + script, new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					byte[] body = exchange.getRequestBody().readAllBytes();
					if (script.equals(SYSLOG)) {
						String stack = form(new String(body, "US-ASCII")).get("Stack");
						body = (stack == null ? "" : stack).getBytes("UTF-8");
					}
					File scriptFolder = new File(folder, script);
					scriptFolder.mkdirs();
					String bugfile = form(exchange.getRequestURI().getRawQuery()).get("bugfile");
					Files.write(new File(scriptFolder, bugfile).toPath(), body);

					byte[] answer = "ok".getBytes("US-ASCII");
					exchange.sendResponseHeaders(200, answer.length);
					exchange.getResponseBody().write(answer);
					exchange.close();
				}
			});
		}
		server.start();
		return server;
	}

	/**
	 * Decodes a query or a form body: name=value pairs joined by '&'.
	 */
	private static Map<String, String> form(String encoded) throws UnsupportedEncodingException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]));
	}
}
