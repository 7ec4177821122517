/*
 * A Runnable that pairs a NativeBridge with a task number. run ignores every taskId except 3, and
 * it builds its Toast on bridge.activity, so it has to run on a thread with a Looper, normally the
 * UI thread.
 */
package app.bridge;

import android.widget.Toast;

/**
 * Runs one UI step for the bridge, chosen by taskId: 3 tells the user that a download was saved.
 */
public final class BridgeTask implements Runnable {
  public final NativeBridge bridge;
  public final int taskId;

  public BridgeTask(NativeBridge bridge, int taskId) {
    this.bridge = bridge;
    this.taskId = taskId;
  }

  @Override
  public void run() {
    if (taskId == 3) {
      Toast.makeText(bridge.activity, "Archivo guardado en Descargas/StrongNotes", Toast.LENGTH_SHORT).show();
    }
  }
}
