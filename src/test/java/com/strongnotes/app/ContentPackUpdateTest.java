/*
 * Checks the content pack update against UpdateServer on the loopback. Each test first installs
 * version 2 in files/content/v2 with active_version 2, then serves a version 3 pack and reads the
 * outcome from the prefs, the folders and the bridge's catalog. The first test waits for the
 * activity's own background update thread. The second runs UiTask 1 on the test thread, so the
 * result is there when run returns.
 */
package com.strongnotes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import app.bridge.NativeBridge;
import app.bridge.UiTask;
import app.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The content pack update from the stand-in update server, over an installed version 2.
 */
@RunWith(RobolectricTestRunner.class)
public final class ContentPackUpdateTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  public final Context context = RuntimeEnvironment.getApplication();
  public final SharedPreferences content = context.getSharedPreferences("strongnotes_content", Context.MODE_PRIVATE);
  public final File installed = new File(context.getFilesDir(), "content/v2");

  // Installs version 2 and serves version 3 with the given file, whose catalog names "remo".
  public UpdateServer serve(String file) throws Exception {
    installed.mkdirs();
    Files.writeString(new File(installed, "catalog.json").toPath(), "{\"version\":2}");
    // commit rather than apply, so the version is written before the activity reads it.
    content.edit().putInt("active_version", 2).commit();
    File pack = folder.newFolder();
    // The file name alone decides whether the served pack holds catalog.json. The content names
    // remo, so the test can tell it apart from the installed version 2.
    Files.writeString(new File(pack, file).toPath(), "{\"version\":3,\"exercises\":[{\"id\":\"remo\"}]}");
    return new UpdateServer(3, pack);
  }

  @Test
  public void startInstallsNewerPackAndServesItsCatalog() throws Exception {
    UpdateServer server = serve("catalog.json");
    try {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      // Polls every 50 ms for up to 20 s until version 3 is active and the old v2 folder has been
      // deleted. If the time runs out, the asserts below report which part failed.
      for (long end = System.currentTimeMillis() + 20000; (content.getInt("active_version", 1) != 3 || installed.exists()) && System.currentTimeMillis() < end; ) Thread.sleep(50);
      assertEquals(3, content.getInt("active_version", 1));
      assertFalse(installed.exists());
      NativeBridge bridge = (NativeBridge) shadowOf(activity.webView).getJavascriptInterface("StrongNotesNative");
      // The bridge is taken from the WebView so it is the exact object the activity registered.
      assertTrue(bridge.getBundledExerciseCatalog().contains("remo"));
    } finally {
      server.stop();
    }
  }

  @Test
  public void packWithoutCatalogLeavesPreviousContentActive() throws Exception {
    UpdateServer server = serve("notes.json");
    try {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
      new UiTask(activity, 1).run();
      // A pack without catalog.json is rejected as a whole: the version stays at 2, no v3 folder
      // remains, and the old catalog is still served.
      assertEquals(2, content.getInt("active_version", 1));
      assertFalse(new File(context.getFilesDir(), "content/v3").exists());
      assertEquals("{\"version\":2}", new NativeBridge(activity).getBundledExerciseCatalog());
    } finally {
      server.stop();
    }
  }
}
