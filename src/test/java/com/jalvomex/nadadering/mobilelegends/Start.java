/*
 * Boots the app's media server through AppHost, sets up MainActivity and optionally a second
 * activity loaded by class name, then pumps delivery and the main looper before rendering. The
 * shown window is forced to 480 by 800, drawn into a bitmap, written as a PNG, and its visible
 * text is printed by walking the view tree depth first. The server is stopped in finally whatever
 * fails.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvomex.nadadering.mobilelegends.server.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: the media server stand-in on the address that
 * R.string.media_server gives, then the main screen, or the screen named by -Dscreen=AudioNNNNNN.
 * It saves a PNG of the window to target/start.png and prints the text it shows.
 *
 * mvn -q test -Dtest=Start [-Dscreen=Audio442168]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    TestMedia.install();
    MediaServer server = AppHost.startMediaServer(RuntimeEnvironment.getApplication());
    AppHost host = new AppHost(RuntimeEnvironment.getApplication());
    try {
      // MainActivity is always set up first, even when a screen is named, and serves as the
      // context for the screen's intent.
      Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      Activity shown = main;
      String screen = System.getProperty("screen", "");
      if (screen.length() > 0) {
        // With -Dscreen=Audio442168 the class name becomes the app package plus ".Audio442168".
        Intent intent = new Intent().setClassName(main, main.getPackageName() + "." + screen);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        shown = controller.setup().get();
      }
      // Twenty rounds of 100 ms, about 2 s, each delivering through the host and then idling the
      // main looper, so late results reach the views before drawing.
      for (int i = 0; i < 20; i++) {
        Thread.sleep(100);
        host.deliver();
        ShadowLooper.idleMainLooper();
      }
      View root = shown.getWindow().getDecorView();
      // EXACTLY specs force 480 by 800 whatever size the content asks for.
      root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 480, 800);
      Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // Relative to the working directory; if target does not exist, FileOutputStream throws
      // FileNotFoundException.
      File png = new File("target/start.png");
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Window saved to " + png.getAbsolutePath());
      System.out.println("Title: " + shown.getTitle());
      printText(root);
    } finally {
      server.stop();
    }
  }

  private static void printText(View view) {
    // A view that is INVISIBLE or GONE is skipped along with all its children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Empty TextViews print nothing; output follows child order, depth first.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printText(group.getChildAt(i));
      }
    }
  }
}
