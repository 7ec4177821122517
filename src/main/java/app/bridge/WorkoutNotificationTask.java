/*
 * Posts the ongoing workout notification under id 77, the same id closeActiveWorkout cancels. It
 * goes on the workout channel with the page's title, or a default when the title is blank, and
 * tapping it brings MainActivity back with the training section as its url extra.
 */
package app.bridge;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import blog.strongnotes.app.beta.R;

import com.strongnotes.app.MainActivity;

public final class WorkoutNotificationTask implements Runnable {
  public final NativeBridge bridge;
  public final String title;

  public WorkoutNotificationTask(NativeBridge bridge, String title) {
    this.bridge = bridge;
    this.title = title;
  }

  @Override
  public void run() {
    final MainActivity activity = bridge.activity;
    ReminderNotifications.createNotificationChannels(activity);
    // Request code 77 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
    // one.
    PendingIntent open = PendingIntent.getActivity(
      activity,
      77,
      new Intent(activity, MainActivity.class)
        .putExtra("url", "app.php#train")
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    // Ongoing keeps the notification from being swiped away, and only-alert-once lets repeated
    // calls under the same id update it without alerting again.
    Notification notification = new Notification.Builder(activity, "strongnotes_workout_v1")
      .setSmallIcon(R.drawable.notification_icon)
      .setContentTitle(title == null || title.isBlank() ? "Entrenamiento en curso" : title)
      .setContentText("Toca para volver a tus series.")
      .setContentIntent(open)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(Notification.CATEGORY_WORKOUT)
      .build();
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    // The notification is always built, but nothing is posted when notifications are not allowed
    // or the manager is unavailable.
    if (manager == null || !ReminderNotifications.canPostNotifications(activity)) return;
    manager.notify(77, notification);
  }
}
