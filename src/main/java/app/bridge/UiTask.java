/*
 * Runs one of several activity actions chosen by taskId, so callers can hand a single Runnable
 * type to runOnUiThread or to an animation end action. Id 0 requests notification permission, 1
 * checks for and installs a newer content pack, 2 starts the startup sound, and 3 hides the splash
 * layout. Any other id fades the splash out and then runs id 3.
 */
package app.bridge;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;

import com.strongnotes.app.MainActivity;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public final class UiTask implements Runnable {
  public final MainActivity activity;
  public final int taskId;

  public UiTask(MainActivity activity, int taskId) {
    this.activity = activity;
    this.taskId = taskId;
  }

  @Override
  public void run() {
    switch (taskId) {
      case 0: {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request. 202 is the request code the result comes back with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 202);
          }
        }
        break;
      }
      case 1: {
        Context context = activity.getApplicationContext();
        File pack = null;
        File destination = null;
        try {
          SharedPreferences storage = context.getSharedPreferences("strongnotes_content", Context.MODE_PRIVATE);
          // With no stored version, the installed content counts as version 1.
          int installed = storage.getInt("active_version", 1);
          JSONObject manifest = ContentPacks.fetchJson("https://updates.example/android/content-version.json?installed=" + installed);
          int version = manifest.optInt("version", 0);
          // Installs only strictly newer versions, and never one at or below 1. With installed 3,
          // manifest version 4 proceeds and 3 stops here, and a manifest without a version reads
          // as 0 and stops too.
          if (version <= Math.max(1, installed)) return;
          String url = manifest.optString("url", "");
          String sha = manifest.optString("sha256", "").toLowerCase(Locale.ROOT);
          // The digest is lowercased first and must then be exactly 64 hex digits, the length of a
          // SHA-256 hex string.
          if (!ContentPacks.isTrustedUrl(url) || !sha.matches("[a-f0-9]{64}")) return;
          File root = new File(context.getFilesDir(), "content");
          if (!root.exists() && !root.mkdirs()) return;
          // The archive is downloaded to a .part file and extracted only after its digest matches,
          // so an incomplete or altered download never reaches the content directory.
          pack = new File(root, "pack-v" + version + ".part");
          destination = new File(root, "v" + version);
          ContentPacks.downloadFile(url, pack);
          if (!sha.equals(ContentPacks.sha256Hex(pack))) throw new SecurityException("Invalid content digest");
          // Any leftover directory for this version is wiped before extraction.
          ContentPacks.deleteRecursively(destination);
          if (!destination.mkdirs()) throw new IllegalStateException("No content directory");
          ContentPacks.extractZip(pack, destination);
          if (!new File(destination, "catalog.json").isFile()) throw new IllegalStateException("Missing catalog");
          // The new version is recorded only after the catalog is confirmed present. Then every
          // other directory under the content root is removed, leaving just the active one.
          storage.edit().putInt("active_version", version).apply();
          File[] children = root.listFiles();
          if (children != null) for (File child : children) if (child.isDirectory() && !child.equals(destination)) ContentPacks.deleteRecursively(child);
        } catch (Exception ignored) {
          // A failed update keeps the previously active content.
          if (destination != null) ContentPacks.deleteRecursively(destination);
        } finally {
          // The downloaded archive is removed on success, on failure, and on any early return
          // after it was named.
          if (pack != null) pack.delete();
        }
        break;
      }
      case 2: {
        MediaPlayer player = activity.startupPlayer;
        // If startupPlayer is null, nothing plays.
        if (player != null) player.start();
        break;
      }
      case 3: activity.splashLayout.setVisibility(View.GONE); break;
      default: {
        View splash = activity.splashLayout;
          if (splash != null && splash.getVisibility() == View.VISIBLE) {
              // Fades out over 260 ms, then runs task 3 to take the splash out of layout. A splash
              // that is missing or already hidden is left alone.
              splash.animate()
                      .alpha(0f)
                      .setDuration(260)
                      .withEndAction(new UiTask(activity, 3))
                      .start();
          }
      }
    }
  }
}
