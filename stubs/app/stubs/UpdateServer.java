/*
 * Stand-in for the content pack update server at updates.example, which can't be had here. Given a
 * version and a folder, it zips the folder and serves /android/content-version.json (version, url
 * and sha256 of the zip) and the zip over HTTPS on this machine's port 443, with the key in the
 * trust store (stubs/updates.p12) that the JVM settings name.
 */
package app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements HttpHandler {
  public final HttpsServer server;
  public final String packName;
  public final byte[] pack;
  public final byte[] manifest;

  public UpdateServer(int version, File folder) throws Exception {
    packName = "content-v" + version + ".zip";
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      addFolder(out, folder, "");
    }
    pack = zip.toByteArray();
    StringBuilder sha = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(pack)) sha.append(String.format("%02x", b));
    manifest = ("{\"version\":" + version + ",\"url\":\"https://updates.example/android/" + packName + "\",\"sha256\":\"" + sha + "\"}").getBytes(StandardCharsets.UTF_8);

    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/android/", this);
    server.start();
  }

  private static void addFolder(ZipOutputStream out, File folder, String prefix) throws IOException {
    for (File child : folder.listFiles()) {
      if (child.isDirectory()) {
        addFolder(out, child, prefix + child.getName() + "/");
      } else {
        out.putNextEntry(new ZipEntry(prefix + child.getName()));
        out.write(Files.readAllBytes(child.toPath()));
      }
    }
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] body = path.equals("/android/content-version.json") ? manifest : path.equals("/android/" + packName) ? pack : null;
    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
    if (body != null) try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
    exchange.close();
  }

  public void stop() {
    server.stop(0);
  }
}
