/*
 * STAND-IN for the map server that the app's catalogue, map file lists, downloads and strings
 * resource come from, which can't be had here. It serves a folder of files on 127.0.0.1:
 * a path that names a folder answers with that folder's index.json; the query string is ignored;
 * "Range: bytes=N-..." answers 206 with the rest of the file; a missing file answers 404;
 * GET and POST are answered alike. An optional rate (bytes per second) slows each answer down as
 * a network would, so that a download's progress can be watched.
 *
 * Run: java stubs/mapserver/MapServer.java <port> <folder> [bytes-per-second]
 */
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapServer {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-\\d*");

	public static HttpServer start(int port, final File root, final long bytesPerSecond) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, root.getCanonicalFile(), bytesPerSecond);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File root, long bytesPerSecond) throws IOException {
		try (InputStream body = exchange.getRequestBody()) {
			body.readAllBytes();
		}
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path).getCanonicalFile();
		if (file.isDirectory()) {
			file = new File(file, "index.json");
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
			System.out.println(exchange.getRequestMethod() + " " + path + " -> 404");
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		long start = 0;
		Matcher matcher = range != null ? RANGE.matcher(range) : null;
		if (matcher != null && matcher.matches()) {
			start = Math.min(Long.parseLong(matcher.group(1)), file.length());
		}
		int status = matcher != null && matcher.matches() ? 206 : 200;
		long length = file.length() - start;
		System.out.println(exchange.getRequestMethod() + " " + path + (range != null ? " [" + range + "]" : "")
				+ " -> " + status + ", " + length + " bytes");
		exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
		if (status == 206) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
		}
		exchange.sendResponseHeaders(status, length > 0 ? length : -1);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[bytesPerSecond > 0 ? (int)Math.max(1, Math.min(8192, bytesPerSecond / 10)) : 8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				if (bytesPerSecond > 0) {
					out.flush();
					try {
						Thread.sleep(n * 1000L / bytesPerSecond);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: MapServer <port> <folder> [bytes-per-second]");
			System.exit(2);
		}
		File root = new File(args[1]);
		long rate = args.length > 2 ? Long.parseLong(args[2]) : 0;
		HttpServer server = start(Integer.parseInt(args[0]), root, rate);
		System.out.println("Map server on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + root.getCanonicalPath());
	}
}
