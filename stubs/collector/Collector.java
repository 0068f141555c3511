/*
 * Stand-in for the usage-log collector server that Store uploads to, which can't be had. It
 * answers each POST with 200 and appends the body it received to a file.
 * Start: java -cp target/classes collector.Collector <port> [file]
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

public class Collector {

	public static HttpServer start(int port, final File file) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = exchange.getRequestBody().readAllBytes();
				synchronized (Collector.class) {
					FileOutputStream out = new FileOutputStream(file, true);
					out.write(body);
					out.close();
				}
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		File file = new File(args.length > 1 ? args[1] : "collected.log");
		start(Integer.parseInt(args[0]), file);
		System.out.println("Collecting on http://127.0.0.1:" + args[0] + "/ into " + file.getAbsolutePath());
	}
}
