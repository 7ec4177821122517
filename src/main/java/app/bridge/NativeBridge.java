/*
 * Exposes native services to the web page's JavaScript: platform and version strings, the exercise
 * catalog, reminder and notification control, a startup-sound preference, and chunked file export
 * into the shared Downloads collection. Reminder work is handed to ReminderNotifications, and
 * UI-thread work is posted as UiTask, WorkoutNotificationTask or BridgeTask runnables. A download
 * takes three calls: beginDownload returns an id, appendDownload writes Base64 chunks under that
 * id, and finishDownload publishes the file. The downloads map holds the open stream between
 * calls, and the download methods are synchronized on the bridge, so only one call at a time
 * touches the map and streams.
 */
package app.bridge;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.strongnotes.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeBridge {
  public final MainActivity activity;
  /**
   * Ids are taken with incrementAndGet, so the first one handed out is 1001, and a beginDownload
   * that fails after that point still uses up an id.
   */
  public final AtomicInteger nextDownloadId = new AtomicInteger(1000);
  /**
   * Open downloads keyed by id. An entry lives from a successful beginDownload until
   * finishDownload or cancelDownload removes it, and every access in this class happens inside a
   * synchronized method.
   */
  public final HashMap<Integer, PendingDownload> downloads = new HashMap<>();

  public NativeBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public String getPlatform() {
    return "android";
  }

  @JavascriptInterface
  public String getBundledExerciseCatalog() {
    try {
      // A catalog.json from an installed content pack takes precedence, and the bundled asset is
      // used only when ContentPacks returns no stream.
      InputStream stream = ContentPacks.openCachedFile(activity, "catalog.json");
      if (stream == null) stream = activity.getAssets().open("bundled/catalog.json");
      try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[8192];
        // Copies in 8 KB chunks until end of stream, then decodes the whole buffer as UTF-8 at
        // once, so a multi-byte character split across two chunks stays intact.
        for (int read; (read = stream.read(chunk)) != -1; ) buffer.write(chunk, 0, read);
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
      } finally {
        stream.close();
      }
    } catch (Exception ignored) {
      // Any failure to open or read either source yields an empty catalog with version 1 instead
      // of an error on the page.
      return "{\"version\":1,\"exercises\":[]}";
    }
  }

  @JavascriptInterface
  public String getNotificationPermission() {
    return ReminderNotifications.canPostNotifications(activity) ? "granted" : "default";
  }

  @JavascriptInterface
  public String requestNotificationPermission() {
    // This only launches the dialog, so the user's answer is not known yet. The return is
    // "granted" only if permission was already held, otherwise "requested".
    activity.runOnUiThread(new UiTask(activity, 0));
    return ReminderNotifications.canPostNotifications(activity) ? "granted" : "requested";
  }

  @JavascriptInterface
  public void openNotificationSettings() {
    activity.startActivity(
      new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    );
  }

  @JavascriptInterface
  public void setRemindersEnabled(boolean enabled) {
    // Enabling does nothing here. Disabling cancels every reminder whose preference key carries
    // the "reminder:" prefix, passing the key without that prefix as the id.
    if (enabled) return;
    SharedPreferences preferences = activity.getSharedPreferences("strongnotes_reminders", Context.MODE_PRIVATE);
    for (String key : preferences.getAll().keySet()) {
      if (key.startsWith("reminder:")) {
        String id = key.substring("reminder:".length());
        ReminderNotifications.cancelReminder(activity, id);
      }
    }
  }

  @JavascriptInterface
  public void setStartupSoundEnabled(boolean enabled) {
    activity.getSharedPreferences("strongnotes_native", Context.MODE_PRIVATE)
      .edit()
      .putBoolean("startup_sound", enabled)
      .apply();
  }

  @JavascriptInterface
  public void scheduleReminder(String id, String title, String body, double atMillis, String url) {
    // JavaScript numbers arrive as double, and the cast truncates any fractional millisecond.
    ReminderNotifications.scheduleReminder(activity, id, title, body, (long) atMillis, url);
  }

  @JavascriptInterface
  public void syncReminders(String alarmScope, String jsonList) {
    // The scope must be 2 to 20 lowercase ASCII letters or the call is dropped. With scope "notes"
    // and an item id "a1", keys starting with "reminder:notes-" are cancelled first and the item
    // is rescheduled as "notes-a1", so a sync replaces one whole scope without touching the
    // others.
    if (alarmScope == null || !alarmScope.matches("[a-z]{2,20}")) return;
    String prefix = alarmScope + "-";
    SharedPreferences saved = activity.getSharedPreferences("strongnotes_reminders", Context.MODE_PRIVATE);
    for (String key : saved.getAll().keySet()) {
      if (key.startsWith("reminder:" + prefix)) ReminderNotifications.cancelReminder(activity, key.substring("reminder:".length()));
    }
    // Cancellation has already happened when parsing starts, so a malformed list leaves the scope
    // holding only the items scheduled before the failure, or none.
    try {
      JSONArray reminders = new JSONArray(jsonList);
      for (int i = 0; i < reminders.length(); i++) {
        JSONObject reminder = reminders.getJSONObject(i);
        // Missing fields fall back to defaults. A missing "at" becomes 0, and a missing id leaves
        // just the scope prefix as the reminder id.
        ReminderNotifications.scheduleReminder(
          activity,
          prefix + reminder.optString("id"),
          reminder.optString("title", "StrongNotes"),
          reminder.optString("body", "Tienes un recordatorio pendiente."),
          reminder.optLong("at"),
          reminder.optString("url", "app.php#home")
        );
      }
    } catch (Exception ignored) {
      // Malformed reminder lists are ignored.
    }
  }

  @JavascriptInterface
  public void showTestNotification() {
    String id = "test-" + System.currentTimeMillis();
    // Scheduled 800 ms ahead, and the timestamped id gives each test its own reminder id.
    long at = System.currentTimeMillis() + 800L;
    ReminderNotifications.scheduleReminder(
      activity,
      id,
      "StrongNotes está listo",
      "Los recordatorios de entrenamientos, notas y calendario están activos.",
      at,
      "app.php#profile"
    );
  }

  @JavascriptInterface
  public void showActiveWorkout(String title) {
    activity.runOnUiThread(new WorkoutNotificationTask(this, title));
  }

  @JavascriptInterface
  public void closeActiveWorkout() {
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    // 77 is the id WorkoutNotificationTask posts under, so this removes that ongoing notification.
    if (manager != null) manager.cancel(77);
  }

  @JavascriptInterface
  public void cancelReminder(String id) {
    ReminderNotifications.cancelReminder(activity, id);
  }

  @JavascriptInterface
  public String getAppVersion() {
    return "0.2.0-beta";
  }

  @JavascriptInterface
  public synchronized int beginDownload(String rawFileName, String rawMimeType) {
    Uri uri = null;
    try {
      int id = nextDownloadId.incrementAndGet();
      String fileName = sanitizeFileName(rawFileName);
      // Only the listed MIME types pass through. Null, empty or anything else, such as
      // "text/plain", is stored as application/octet-stream.
      String mimeType = switch (rawMimeType == null ? "" : rawMimeType) {
        case "application/json", "text/csv", "video/mp4", "image/png", "image/jpeg", "image/webp" -> rawMimeType;
        default -> "application/octet-stream";
      };
      ContentValues values = new ContentValues();
      values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
      values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
      values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/StrongNotes");
      // IS_PENDING 1 keeps the entry hidden from other apps until finishDownload clears it.
      values.put(MediaStore.Downloads.IS_PENDING, 1);
      uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      if (uri == null) return -1;
      OutputStream stream = activity.getContentResolver().openOutputStream(uri, "w");
      // If no stream opens, the inserted row is deleted so no empty pending entry is left behind.
      if (stream == null) {
        activity.getContentResolver().delete(uri, null, null);
        return -1;
      }
      // The stream stays open in the map across appendDownload calls, and it is closed only when
      // the id is finished or cancelled.
      downloads.put(id, new PendingDownload(uri, stream, fileName));
      return id;
    } catch (Exception ignored) {
      // A row inserted before the failure is removed too.
      if (uri != null) activity.getContentResolver().delete(uri, null, null);
      return -1;
    }
  }

  @JavascriptInterface
  public synchronized boolean appendDownload(int id, String dataBase64) {
    // Unknown, finished or cancelled ids return false and have no effect.
    PendingDownload pending = downloads.get(id);
    if (pending == null) return false;
    try {
      byte[] bytes = Base64.decode(dataBase64, Base64.DEFAULT);
      pending.stream.write(bytes);
      return true;
    } catch (Exception ignored) {
      // A bad Base64 chunk or a write error abandons the whole download: the stream is closed and
      // the row deleted, so later calls with this id return false or do nothing.
      cancelDownload(id);
      return false;
    }
  }

  @JavascriptInterface
  public synchronized void finishDownload(int id) {
    // Removing the entry first makes a second finishDownload for the same id a no-op.
    PendingDownload pending = downloads.remove(id);
    if (pending == null) return;
    try {
      pending.stream.flush();
      pending.stream.close();
      ContentValues values = new ContentValues();
      // Clearing IS_PENDING publishes the completed file in Downloads/StrongNotes.
      values.put(MediaStore.Downloads.IS_PENDING, 0);
      activity.getContentResolver().update(pending.uri, values, null, null);
      activity.runOnUiThread(new BridgeTask(this, 3));
    } catch (Exception ignored) {
      // If flushing, closing or updating fails, the partial file is deleted instead of being
      // published.
      try { pending.stream.close(); } catch (Exception alsoIgnored) {}
      activity.getContentResolver().delete(pending.uri, null, null);
    }
  }

  /**
   * Not exposed to JavaScript, and used by appendDownload on failure. For an open id it closes the
   * stream and deletes the row, and for an unknown id it does nothing.
   */
  public synchronized void cancelDownload(int id) {
    PendingDownload pending = downloads.remove(id);
    if (pending == null) return;
    try { pending.stream.close(); } catch (Exception ignored) {}
    activity.getContentResolver().delete(pending.uri, null, null);
  }

  /**
   * Replaces every character other than letters, digits, dot, underscore, space and hyphen with an
   * underscore, trims, and caps the result at 120 characters, so "my/report?.csv" becomes
   * "my_report_.csv". A null or blank input, or one that is blank after trimming, gets a
   * timestamped "StrongNotes-<millis>.bin" name.
   */
  public static String sanitizeFileName(String value) {
    String base = value == null || value.isBlank() ? "StrongNotes-" + System.currentTimeMillis() + ".bin" : value;
    base = base.replaceAll("[^a-zA-Z0-9._ -]", "_").trim();
    return base.isBlank() ? "StrongNotes-" + System.currentTimeMillis() + ".bin" : base.substring(0, Math.min(base.length(), 120));
  }
}
