/*
 * Stand-in for Amazon S3, as far as the refreshable-constants S3 updater uses it: GetObject on a
 * bucket, path-style (GET /<bucket>/<key>), answered from the files under a folder
 * (<folder>/<bucket>/<key>). Requests are not authenticated. Because it serves plain files by path,
 * it also serves as the local file server of the HTTP updater.
 *
 * Start: java -cp 'target/classes:target/lib/*' standin.S3StandIn --port 9000 --dir <folder>
 * and point the SDK at it with -Daws.endpointUrlS3=http://127.0.0.1:9000 (or AWS_ENDPOINT_URL_S3).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class S3StandIn
{
  private final HttpServer server;
  private final Path root;

  public S3StandIn(int port, Path root) throws IOException
  {
    this.root = root.toAbsolutePath().normalize();
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
  }

  public void start()
  {
    server.start();
  }

  public void stop()
  {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    final String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
    final Path file = root.resolve(path.substring(1)).normalize();
    final boolean found = file.startsWith(root) && Files.isRegularFile(file);
    final byte[] body = found
                        ? Files.readAllBytes(file)
                        : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                           + "<Message>The specified key does not exist.</Message></Error>").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", found ? "application/octet-stream" : "application/xml");
    final boolean head = "HEAD".equals(exchange.getRequestMethod());
    exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : body.length);
    if (!head) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }

  public static void main(String[] args) throws IOException
  {
    int port = 9000;
    Path dir = Paths.get(".");
    for (int i = 0; i < args.length - 1; i += 2) {
      if ("--port".equals(args[i])) {
        port = Integer.parseInt(args[i + 1]);
      } else if ("--dir".equals(args[i])) {
        dir = Paths.get(args[i + 1]);
      }
    }
    new S3StandIn(port, dir).start();
    System.out.println("S3 stand-in on 127.0.0.1:" + port + " serving " + dir.toAbsolutePath());
  }
}
