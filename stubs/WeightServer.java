/*
 * Stand-in for the weight server that GunmaLI_ver017 updates its wData folder from; the real
 * server can't be had. It serves one folder over HTTP as the plug-in reads it:
 *   /data/index.txt  the number of files, then each file's name and its last-modified time in
 *                    milliseconds, a line each;
 *   /data/<name>     that file's bytes; 404 for anything the folder does not hold.
 * The plug-in's URL stays as it is: start ImageJ with -Dhttp.proxyHost=localhost
 * -Dhttp.proxyPort=<port>, and the JVM sends its requests here.
 * Run: java stubs/WeightServer.java <port> <folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class WeightServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		System.out.println("Serving " + folder + " on localhost:" + port);
	}

	static void answer(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.startsWith("/data/") ? path.substring("/data/".length()) : "";
		String[] names = folder.list((dir, n) -> new File(dir, n).isFile());
		Arrays.sort(names);
		byte[] body = null;
		if (name.equals("index.txt")) {
			StringBuilder index = new StringBuilder().append(names.length).append('\n');
			for (String n : names) {
				index.append(n).append('\n').append(new File(folder, n).lastModified()).append('\n');
			}
			body = index.toString().getBytes(StandardCharsets.UTF_8);
		} else if (Arrays.asList(names).contains(name)) {
			body = Files.readAllBytes(new File(folder, name).toPath());
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
