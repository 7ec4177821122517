/*
 * Turns reminders into AlarmManager alarms whose broadcast comes back to onReceive, which then
 * posts the notification on the reminders channel. scheduleReminder records the trigger time in
 * the prefs and hands AlarmManager a PendingIntent built on alarmIntent, with title, body and url
 * carried as extras. cancelReminder rebuilds an equal intent to find and cancel that alarm. The
 * prefs keys are the only list of pending reminders: onReceive and cancelReminder both drop the
 * key, and onReceive creates the channels each time, so they exist before notify.
 */
package app.bridge;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import blog.strongnotes.app.beta.R;

import com.strongnotes.app.MainActivity;

/**
 * Schedules reminders as alarms and posts them when they fire. Each scheduled reminder is kept
 * under the key "reminder:" + id in the prefs "strongnotes_reminders" until it fires or is
 * cancelled.
 */
public final class ReminderNotifications extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String id = intent.getStringExtra("id");
    // The key goes even when nothing is posted later for lack of permission, so a fired reminder
    // never stays listed as pending.
    context.getSharedPreferences("strongnotes_reminders", Context.MODE_PRIVATE).edit().remove("reminder:" + id).apply();
    // Recreating an existing channel does not reset what the user changed in it.
    createNotificationChannels(context);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Without manager or permission, nothing is posted.
    if (manager == null || !canPostNotifications(context)) return;
    // Tapping the notification opens the reminder's page in MainActivity.
    PendingIntent open = PendingIntent.getActivity(
      context,
      id.hashCode(),
      new Intent(context, MainActivity.class)
        .putExtra("url", intent.getStringExtra("url"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    // The channel id must match the one made in createNotificationChannels, or the notification is
    // not shown on Android 8 and later.
    Notification notification = new Notification.Builder(context, "strongnotes_reminders_v1")
      .setSmallIcon(R.drawable.notification_icon)
      .setContentTitle(intent.getStringExtra("title"))
      .setContentText(intent.getStringExtra("body"))
      .setContentIntent(open)
      .setAutoCancel(true)
      .build();
    // The notification id is the same hashCode used for the tap intent's request code. A reminder
    // with the same id that fires again replaces its earlier notification instead of stacking.
    manager.notify(id.hashCode(), notification);
  }

  public static void scheduleReminder(Context context, String id, String title, String body, long atMillis, String url) {
    // putLong overwrites, so scheduling an existing id again just moves its time.
    context.getSharedPreferences("strongnotes_reminders", Context.MODE_PRIVATE).edit().putLong("reminder:" + id, atMillis).apply();
    Intent fire = alarmIntent(context, id)
      .putExtra("id", id)
      .putExtra("title", title)
      .putExtra("body", body)
      .putExtra("url", url);
    // All reminders share request code 0; they differ by the data URI from alarmIntent, since
    // extras take no part in PendingIntent matching. FLAG_UPDATE_CURRENT puts the new extras into
    // an existing match, so a rescheduled reminder fires with its new title.
    PendingIntent operation = PendingIntent.getBroadcast(context, 0, fire, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // An alarm with an equal PendingIntent replaces the earlier one. setAndAllowWhileIdle may fire
    // during Doze but not at an exact time.
    context.getSystemService(AlarmManager.class).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, operation);
  }

  public static void cancelReminder(Context context, String id) {
    context.getSharedPreferences("strongnotes_reminders", Context.MODE_PRIVATE).edit().remove("reminder:" + id).apply();
    // FLAG_NO_CREATE only looks up an existing PendingIntent for this id and gives null when there
    // is none, and then nothing is left to cancel.
    PendingIntent operation = PendingIntent.getBroadcast(context, 0, alarmIntent(context, id), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
    if (operation == null) return;
    context.getSystemService(AlarmManager.class).cancel(operation);
    // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup for this id gives
    // null.
    operation.cancel();
  }

  // The data URI carries the id, so each reminder has its own PendingIntent.
  private static Intent alarmIntent(Context context, String id) {
    // For example, id cal-1 gives strongnotes-reminder:cal-1. Intent equality compares data, so
    // two ids never share one alarm.
    return new Intent(context, ReminderNotifications.class).setData(Uri.fromParts("strongnotes-reminder", id, null));
  }

  // From API 33 posting needs POST_NOTIFICATIONS; on any version the user can turn it off.
  public static boolean canPostNotifications(Context context) {
    // TIRAMISU is API 33. Below it the runtime permission does not exist, and only the user's
    // setting is checked.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    return manager != null && manager.areNotificationsEnabled();
  }

  public static void createNotificationChannels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    // Reminders use high importance, which allows a heads-up. The ongoing workout channel is low,
    // so it is silent.
    manager.createNotificationChannel(new NotificationChannel("strongnotes_reminders_v1", "Recordatorios", NotificationManager.IMPORTANCE_HIGH));
    manager.createNotificationChannel(new NotificationChannel("strongnotes_workout_v1", "Entrenamiento en curso", NotificationManager.IMPORTANCE_LOW));
  }
}
