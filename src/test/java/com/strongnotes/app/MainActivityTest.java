/*
 * Drives MainActivity under Robolectric and calls the StrongNotesNative bridge as the page would.
 * Results are read through shadows: loaded URLs, alarms, notifications, toasts, prefs and the
 * content resolver. start builds a fully set-up activity and takes the bridge back out of the
 * WebView, and most tests call it first. Reminder tests treat the strongnotes_reminders prefs keys
 * as the list of pending reminders and fire alarms by hand. They then idle the main looper so the
 * broadcast reaches ReminderNotifications.
 */
package com.strongnotes.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import app.bridge.NativeBridge;

import java.io.InputStream;
import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job, with MainActivity started as Android starts it and the test in the web page's place.
 */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
  public MainActivity activity;
  public NativeBridge bridge;

  public void start() {
    // setup runs create, start and resume, so onCreate has already loaded the page and registered
    // the bridge.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = (NativeBridge) shadowOf(activity.webView).getJavascriptInterface("StrongNotesNative");
  }

  public String loadedUrl() {
    return shadowOf(activity.webView).getLastLoadedUrl();
  }

  public ShadowNotificationManager notifications() {
    return shadowOf(activity.getSystemService(NotificationManager.class));
  }

  public ShadowAlarmManager alarms() {
    return shadowOf(activity.getSystemService(AlarmManager.class));
  }

  public Set<String> reminderKeys() {
    return activity.getSharedPreferences("strongnotes_reminders", Context.MODE_PRIVATE).getAll().keySet();
  }

  public void fireFirstAlarm() {
    // Firing only queues the broadcast. Idling the main looper delivers it to
    // ReminderNotifications.onReceive before the test checks anything.
    alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  public void grantNotifications() {
    // Without this grant, canPostNotifications returns false on API 33 and later, and no
    // notification is posted.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @Test
  public void startLoadsHomePageWithBridgeAndHidesSplashOnceLoaded() {
    start();
    assertEquals("https://strongnotes.example/app.php#home", loadedUrl());
    assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    assertTrue(activity.webView.getSettings().getDomStorageEnabled());
    assertEquals("android", bridge.getPlatform());
    assertEquals("0.2.0-beta", bridge.getAppVersion());
    // Simulates the page finishing, which PageClient turns into UiTask 4.
    shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, loadedUrl());
    // The test expects the splash to be GONE once the main looper has advanced 300 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(View.GONE, activity.splashLayout.getVisibility());
  }

  @Test
  public void notificationUrlOpensItsPageOnStartAndInRunningApp() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("url", "app.php#train")).setup();
    activity = controller.get();
    assertEquals("https://strongnotes.example/app.php#train", loadedUrl());
    // newIntent delivers the intent to onNewIntent of the same activity, so the running WebView
    // loads the new page.
    controller.newIntent(new Intent().putExtra("url", "app.php#notes"));
    assertEquals("https://strongnotes.example/app.php#notes", loadedUrl());
  }

  @Test
  public void startupSoundPlaysUntilTurnedOff() {
    // The shadow MediaPlayer needs media info for its data source. AnyMedia gives every source a
    // 300 ms duration and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(new AnyMedia());
    start();
    assertTrue(activity.startupPlayer.isPlaying());
    // The test expects this to store startup_sound as false, so the next onCreate creates no
    // player.
    bridge.setStartupSoundEnabled(false);
    // A second start builds a new activity, which reads the stored setting.
    start();
    assertNull(activity.startupPlayer);
  }

  public static final class AnyMedia implements ShadowMediaPlayer.MediaInfoProvider {
    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
      return new ShadowMediaPlayer.MediaInfo(300, 0);
    }
  }

  @Test
  public void catalogIsTheBundledOneWithoutAnInstalledPack() {
    start();
    String bundled = bridge.getBundledExerciseCatalog();
    // With no pack installed, the catalog is the bundled version 1.
    assertTrue(bundled.startsWith("{\"version\":1,\"exercises\":[\n{\"id\":"));
    // An active version whose folder is missing falls back to the bundled catalog.
    activity.getSharedPreferences("strongnotes_content", Context.MODE_PRIVATE).edit().putInt("active_version", 4).commit();
    assertEquals(bundled, bridge.getBundledExerciseCatalog());
  }

  @Test
  public void notificationPermissionIsRequestedAndSettingsOpen() {
    start();
    // Before any request the state is default. Requesting returns requested and asks for
    // POST_NOTIFICATIONS.
    assertEquals("default", bridge.getNotificationPermission());
    assertEquals("requested", bridge.requestNotificationPermission());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    grantNotifications();
    assertEquals("granted", bridge.getNotificationPermission());
    bridge.openNotificationSettings();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
    assertEquals("blog.strongnotes.app.beta", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void reminderFiresAsNotificationThatOpensItsPage() {
    start();
    grantNotifications();
    // The reminder is due 60 s from now. Its key and a wake-up alarm are recorded before it fires.
    bridge.scheduleReminder("cal-1", "Pierna", "Hoy toca pierna", System.currentTimeMillis() + 60000, "app.php#calendar");
    assertEquals(Set.of("reminder:cal-1"), reminderKeys());
    assertEquals(AlarmManager.RTC_WAKEUP, alarms().getScheduledAlarms().get(0).type);
    fireFirstAlarm();
    // After firing, the key is gone, and the notification's tap intent carries the reminder's url
    // back to MainActivity.
    assertTrue(reminderKeys().isEmpty());
    Notification notification = notifications().getAllNotifications().get(0);
    assertEquals("strongnotes_reminders_v1", notification.getChannelId());
    assertEquals("Pierna", notification.extras.getString(Notification.EXTRA_TITLE));
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("app.php#calendar", open.getStringExtra("url"));

    // The test expects a test notification to go through the reminder path under an id that starts
    // with test-. It is found by its key and cancelled by the id after reminder:.
    bridge.showTestNotification();
    String key = reminderKeys().iterator().next();
    assertTrue(key.startsWith("reminder:test-"));
    bridge.cancelReminder(key.substring("reminder:".length()));
    assertTrue(reminderKeys().isEmpty());
    assertTrue(alarms().getScheduledAlarms().isEmpty());
  }

  @Test
  public void syncReplacesOnlyItsValidScopeAndDisablingCancelsAll() {
    start();
    bridge.scheduleReminder("gym-old", "", "", 1000, "");
    bridge.scheduleReminder("cal-keep", "", "", 1000, "");
    // Gym! is not accepted as a scope, so nothing is removed or added.
    bridge.syncReminders("Gym!", "[]");
    assertEquals(Set.of("reminder:gym-old", "reminder:cal-keep"), reminderKeys());
    // The valid scope gym replaces gym-old with gym-a and gym-b and keeps cal-keep. Entry b has no
    // at, yet it is still scheduled.
    bridge.syncReminders("gym", "[{\"id\":\"a\",\"at\":5000},{\"id\":\"b\"}]");
    assertEquals(Set.of("reminder:cal-keep", "reminder:gym-a", "reminder:gym-b"), reminderKeys());
    // Three alarms remain: cal-keep, gym-a and gym-b. The alarm for gym-old was cancelled along
    // with its key.
    assertEquals(3, alarms().getScheduledAlarms().size());
    // Turning reminders off drops every key and every alarm, whatever its scope.
    bridge.setRemindersEnabled(false);
    assertTrue(reminderKeys().isEmpty());
    assertTrue(alarms().getScheduledAlarms().isEmpty());
  }

  @Test
  public void workoutNotificationShowsWithDefaultForBlankTitleAndCloses() {
    start();
    grantNotifications();
    bridge.showActiveWorkout("Torso");
    // The workout notification always uses id 77, so each call replaces the last one.
    Notification notification = notifications().getNotification(77);
    assertEquals("strongnotes_workout_v1", notification.getChannelId());
    assertEquals("Torso", notification.extras.getString(Notification.EXTRA_TITLE));
    // A blank title, here a single space, falls back to Entrenamiento en curso.
    bridge.showActiveWorkout(" ");
    assertEquals("Entrenamiento en curso", notifications().getNotification(77).extras.getString(Notification.EXTRA_TITLE));
    bridge.closeActiveWorkout();
    assertNull(notifications().getNotification(77));
  }

  @Test
  public void noNotificationWithoutPermission() {
    start();
    bridge.showActiveWorkout("Torso");
    // The trigger time of 1000 ms after the epoch is long past. The alarm is still recorded and
    // fired by hand.
    bridge.scheduleReminder("cal-1", "Pierna", "", 1000, "");
    fireFirstAlarm();
    assertTrue(notifications().getAllNotifications().isEmpty());
    // Even unposted, a fired reminder loses its key.
    assertTrue(reminderKeys().isEmpty());
  }

  @Test
  public void downloadIsSavedInDownloads() throws Exception {
    start();
    // The name contains a slash and a question mark. The test checks only the saved bytes and the
    // toast, not the final file name.
    int id = bridge.beginDownload("my/file?.json", "application/json");
    Uri uri = bridge.downloads.get(id).uri;
    // The chunk arrives as Base64, as the page would send it. The saved file must hold the decoded
    // bytes {"a":1}.
    assertTrue(bridge.appendDownload(id, Base64.encodeToString("{\"a\":1}".getBytes(UTF_8), Base64.DEFAULT)));
    bridge.finishDownload(id);
    assertEquals("Archivo guardado en Descargas/StrongNotes", ShadowToast.getTextOfLatestToast());
    try (InputStream saved = activity.getContentResolver().openInputStream(uri)) {
      assertEquals("{\"a\":1}", new String(saved.readAllBytes(), UTF_8));
    }
  }

  @Test
  public void badChunkAbortsDownloadAndDeletesItsEntry() {
    start();
    int id = bridge.beginDownload(null, null);
    Uri uri = bridge.downloads.get(id).uri;
    // A is not valid Base64, so the chunk is refused and the download is aborted.
    assertFalse(bridge.appendDownload(id, "A"));
    // AAAA is valid Base64, yet it is refused because the aborted download no longer exists.
    assertFalse(bridge.appendDownload(id, "AAAA"));
    assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().contains(uri));
  }
}
