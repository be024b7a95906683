// Stand-ins for the servers the app calls, on 127.0.0.1: the tax office's invoice lookup (port 8080),
// answering from stubs/invoices.txt, and the update server (port 80), serving the files of stubs/update/.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class Servers {
	private static boolean started = false;

	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		HttpServer lookup = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		lookup.createContext("/fpcx/servlet/FapiaoSearchServlet", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = new HashMap<String, String>();
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String pair : body.split("&")) {
					String[] field = pair.split("=", 2);
					if (field.length == 2) {
						form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
					}
				}
				String answer = "对不起，该组号码不存在，请核对后重新输入。";
				for (String line : Files.readAllLines(Paths.get("stubs/invoices.txt"), StandardCharsets.UTF_8)) {
					String[] invoice = line.split("\t");
					if (invoice.length == 4 && invoice[0].equals(form.get("fpcode"))
							&& invoice[1].equals(form.get("fpnumber")) && invoice[2].equals(form.get("fppass"))) {
						answer = "发票代码" + invoice[0] + "，" + invoice[3] + "，感谢您的查询。";
					}
				}
				reply(exchange, 200, "text/plain; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
			}
		});
		final Path root = Paths.get("stubs/update").toAbsolutePath().normalize();
		HttpServer update = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		update.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getRequestBody().readAllBytes();
				Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
				if (file.startsWith(root) && Files.isRegularFile(file)) {
					reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
				} else {
					reply(exchange, 404, "text/plain", new byte[0]);
				}
			}
		});
		lookup.start();
		update.start();
		started = true;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
