/*
 * Static helpers for the content pack update; no state is held here. fetchJson and downloadFile
 * share one GET opener that turns any reply other than 200 into an IOException. A caller can vet a
 * URL with isTrustedUrl, check a download with sha256Hex, and then unpack it with extractZip or
 * remove folders with deleteRecursively. openCachedFile reads only files/content/v<active_version>
 * from the strongnotes_content prefs, so that pref must name a folder that has already been
 * unpacked.
 */
package app.bridge;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Fetches, checks, unpacks and reads the downloadable content packs. A pack is a zip that holds at
 * least catalog.json; the active one lies in files/content/v<active_version>.
 */
public final class ContentPacks {
  public static JSONObject fetchJson(String url) throws Exception {
    try (InputStream in = open(url)) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      // The whole body is buffered in 8 KB chunks before parsing. It is decoded as UTF-8 whatever
      // charset the server names, and a body that is not a JSON object makes the constructor
      // throw.
      for (int read; (read = in.read(chunk)) != -1; ) body.write(chunk, 0, read);
      return new JSONObject(body.toString("UTF-8"));
    }
  }

  public static void downloadFile(String url, File target) throws IOException {
    try (InputStream in = open(url)) {
      // REPLACE_EXISTING lets a later download overwrite a file left at target by an earlier
      // attempt.
      Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  // Opens the body of a GET request. Any status other than 200 throws.
  private static InputStream open(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // getResponseCode sends the request. Every other status, 204 or 206 included, throws before
    // the body is read.
    if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
    return connection.getInputStream();
  }

  // Only https addresses on the update host are trusted.
  public static boolean isTrustedUrl(String url) {
    try {
      URI uri = new URI(url);
      return "https".equals(uri.getScheme()) && "updates.example".equals(uri.getHost());
    } catch (Exception ignored) {
      return false;
    }
  }

  public static String sha256Hex(File file) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Each digest byte becomes two lowercase hex digits, and negative bytes wrap (byte -1 gives
    // ff), so the result is always 64 characters. The whole file is read into memory first.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  // Deletes a file or a directory with everything in it.
  public static void deleteRecursively(File file) {
    // listFiles gives null for a plain file, which ends the recursion there. The children go first
    // because File.delete refuses a non-empty directory.
    File[] children = file.listFiles();
    if (children != null) for (File child : children) deleteRecursively(child);
    file.delete();
  }

  // Unpacks the zip under destination. An entry whose path leads outside it throws.
  public static void extractZip(File zip, File destination) throws IOException {
    // The trailing separator stops a sibling that shares the prefix from passing. For example,
    // with root .../content/v3/ an entry that resolves to .../content/v30/x fails the check.
    String root = destination.getCanonicalPath() + File.separator;
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        File target = new File(destination, entry.getName());
        // getCanonicalPath resolves ".." segments, so an entry named ../v2/catalog.json resolves
        // outside root and aborts the whole extraction.
        if (!target.getCanonicalPath().startsWith(root)) throw new IOException("Entry outside the pack: " + entry.getName());
        if (entry.isDirectory()) {
          target.mkdirs();
        } else {
          target.getParentFile().mkdirs();
          // Parents are made here as well because a zip need not list directory entries before the
          // files in them. Files.copy without REPLACE_EXISTING throws on a duplicate entry name or
          // a file already in destination. It reads only up to the end of the current entry.
          Files.copy(in, target.toPath());
        }
      }
    }
  }

  // Opens a file of the active pack, or returns null without a pack above version 1 or the file.
  public static InputStream openCachedFile(Context context, String name) throws IOException {
    // A missing pref counts as 1, which means no downloaded pack. Versions 1 and below never touch
    // the disk.
    int version = context.getSharedPreferences("strongnotes_content", Context.MODE_PRIVATE).getInt("active_version", 1);
    if (version <= 1) return null;
    File file = new File(context.getFilesDir(), "content/v" + version + "/" + name);
    return file.isFile() ? new FileInputStream(file) : null;
  }
}
