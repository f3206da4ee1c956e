/*
 * Starts one HttpServer per JVM on a free loopback port and keeps the served folder per
 * application. It routes https URLs of the domain to that server through a URL stream handler
 * factory, which reads the port from a system property.
 */
package br.com.selteno.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the panel's server (tv.streamapp.example: /app-version.json, the APK) and for the
 * media hosts: serves the files of one folder over HTTP on 127.0.0.1, with Range requests. A path
 * under /stall/ is answered never (a stream that stalls); a missing file gets 404. The app's https
 * URLs of streamapp.example reach this server through a URL handler set here; any other https
 * address is refused, so no run reaches the network.
 */
public final class StubServer {
  private static final String DOMAIN = "streamapp.example";
  private static HttpServer server;
  private static File root;
  private static Object run;

  private StubServer() {}

  /** Serves dir (null: the one this run serves, at first stubs/www); returns the base URL, e.g. http://127.0.0.1:40123. */
  public static synchronized String serve(File dir) throws IOException {
    if (dir != null || run != RuntimeEnvironment.getApplication()) root = dir != null ? dir : new File("stubs/www");
    run = RuntimeEnvironment.getApplication();
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.setExecutor(Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
      }));
      server.createContext("/", StubServer::answer);
      server.start();
    }
    System.setProperty(DOMAIN, "127.0.0.1:" + server.getAddress().getPort());
    try {
      URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
          String to = System.getProperty(DOMAIN);
          if (to == null || !(u.getHost().equals(DOMAIN) || u.getHost().endsWith("." + DOMAIN)))
            throw new IOException("no network here: " + u);
          return new URL("http://" + to + u.getFile()).openConnection();
        }
      });
    } catch (Error alreadySet) {
      // one factory a JVM: an earlier sandbox set it, and it reads the port from the property
    }
    return "http://" + System.getProperty(DOMAIN);
  }

  private static void answer(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    try {
      if (path.startsWith("/stall/")) {
        Thread.sleep(15000);
        return;
      }
      File f = new File(root, path);
      if (!f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
        ex.sendResponseHeaders(404, -1);
        return;
      }
      long len = f.length(), from = 0, to = len - 1;
      String range = ex.getRequestHeaders().getFirst("Range");
      if (range != null && range.startsWith("bytes=")) {
        String[] p = range.substring(6).split("-", -1);
        from = Long.parseLong(p[0]);
        if (!p[1].isEmpty()) to = Math.min(Long.parseLong(p[1]), len - 1);
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
      }
      ex.getResponseHeaders().set("Accept-Ranges", "bytes");
      // No Content-Type header is ever sent, unlike a typical web server, and only the single
      // from-to Range form is understood.
      ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
      try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
        in.seek(from);
        byte[] buf = new byte[8192];
        for (long left = to - from + 1; left > 0; ) {
          int n = in.read(buf, 0, (int) Math.min(buf.length, left));
          if (n < 0) break;
          out.write(buf, 0, n);
          left -= n;
          Thread.sleep(10); // a network of some 800 KB/s
        }
      }
    } catch (IOException | InterruptedException | RuntimeException e) {
      // the client went away
    } finally {
      ex.close();
    }
  }
}
