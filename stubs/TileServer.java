/*
 * Stand-in for the map tile server: serves the files of a folder over plain HTTP on 127.0.0.1,
 * by path (GET /l0/0_0.png answers FOLDER/l0/0_0.png), and answers 404 for absent ones.
 * The app fetches from it what its option "tile server" names (e.g. http://127.0.0.1:8080/):
 * tiles missing from a map set, and the tiles of a download area (Speichern).
 *
 * Run: java stubs/TileServer.java FOLDER PORT   (port 0 picks a free one)
 * Prints "listening on PORT" once it takes requests; runs until it is ended.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TileServer {

	public static void main(String[] args) throws IOException {
		Path root = Paths.get(args[0]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		server.createContext("/", ex -> answer(ex, root));
		server.start();
		System.out.println("listening on " + server.getAddress().getPort());
		System.out.flush();
	}

	static void answer(HttpExchange ex, Path root) throws IOException {
		Path file = root.resolve(ex.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
		byte[] body = null;
		if ("GET".equals(ex.getRequestMethod()) && file.startsWith(root) && Files.isRegularFile(file)) {
			body = Files.readAllBytes(file);
		}
		System.out.println(ex.getRequestURI().getPath() + " " + (body != null ? 200 : 404));
		System.out.flush();
		ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
