// Stand-in for the log server that TraceLog.uploadHistory posts to. Run: java LogServer.java PORT DIR
// (PORT 0 takes a free one). Listens on 127.0.0.1 only, takes a multipart/form-data POST at any
// path, stores each file part under DIR by its file name, prints each text field and stored file,
// and answers 200 naming what it stored; anything else gets 400.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogServer {

	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		Path dir = Files.createDirectories(Paths.get(args[1]));
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (!"POST".equals(exchange.getRequestMethod()) || type == null
					|| !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
				answer(exchange, 400, "expected a multipart/form-data POST\n");
				return;
			}
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			// ISO-8859-1 keeps every byte of the file parts as one char.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			StringBuilder stored = new StringBuilder();
			for (String part : body.split(Pattern.quote(boundary))) {
				int start = part.indexOf("\r\n\r\n");
				Matcher name = NAME.matcher(part);
				if (start < 0 || !name.find())
					continue;
				byte[] content = part.substring(start + 4, part.length() - 2)
						.getBytes(StandardCharsets.ISO_8859_1);
				Matcher fileName = FILE_NAME.matcher(part.substring(0, start));
				if (fileName.find()) {
					Path file = dir.resolve(Paths.get(fileName.group(1)).getFileName());
					Files.write(file, content);
					System.out.println("stored " + file + " (" + content.length + " bytes)");
					stored.append(' ').append(file.getFileName());
				} else {
					System.out.println(name.group(1) + " = "
							+ new String(content, StandardCharsets.UTF_8));
				}
			}
			answer(exchange, 200, "stored" + stored + "\n");
		});
		server.start();
		System.out.println("log server at http://127.0.0.1:" + server.getAddress().getPort()
				+ "/ storing in " + dir.toAbsolutePath());
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
