/*
 * Launches MainActivity under Robolectric, finds the list row whose text equals the title string
 * of Audio442168, clicks that row, and checks that the activity started next is Audio442168.
 */
package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start lists the audio screens by their titles and opens the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void listsTheScreensAndOpensTheOneTapped() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The content frame's first child is taken as the list, so the test expects the activity's
    // content view to be the ListView itself.
    ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    // The loop keeps the last row whose text matches the title. If no row matches, row stays -1
    // and the click below cannot open the screen.
    int row = -1;
    for (int i = 0; i < list.getCount(); i++) {
      if (main.getString(R.string.Audio442168_activity_title).equals(list.getItemAtPosition(i).toString())) {
        row = i;
      }
    }
    shadowOf(list).performItemClick(row);
    assertEquals(Audio442168.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }
}
