/*
 * Base activity for the app's screens, which subclasses shape by overriding its hooks. onCreate
 * calls the setContentView() hook, then sets up the action bar: Up is shown only when
 * isParentReachable() says so, and the bar is hidden when isToolbarEnabled() returns false.
 * onCreate also posts onDelayedAdLoad one second later on a main-thread Handler, and onDestroy
 * removes that post. Pressing Up finds the first parent class in getParentClassNamesArray() that
 * the package manager resolves, starts it with CLEAR_TOP and finishes this screen.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every audio screen: it sets the screen's content through the setContentView() hook,
 * shows the title and Up in the action bar, and gives the player bar the toolbar's colour.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  /**
   * Milliseconds between onCreate and the call to onDelayedAdLoad.
   */
  private static final long AD_LOAD_DELAY_MILLIS = 1000;

  /**
   * Created when the activity is constructed, so it posts to the main thread's looper.
   */
  private final Handler handler = new Handler();
  private final Runnable delayedAdLoad = new Runnable() {
    @Override
    public void run() {
      onDelayedAdLoad();
    }
  };

  /**
   * Tells whether a screen can go up to its parent: a class that its parent array names is a
   * screen of this app.
   */
  public static class ParentChecker {
    /**
     * The flavor argument is ignored; the result depends only on whether parentIntent finds a
     * resolvable parent.
     */
    public boolean isReachable(Activity activity, String flavor) {
      return parentIntent(activity) != null;
    }
  }

  /**
   * Tries the parent names in array order and returns the first that resolves. For {A, B} where
   * only B resolves, the intent names B. It returns null for an activity that is not an
   * AndromoActivity, for a null array, or when no name resolves.
   */
  private static Intent parentIntent(Activity activity) {
    if (!(activity instanceof AndromoActivity)) {
      return null;
    }
    String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
    for (int i = 0; parents != null && i < parents.length; i++) {
      Intent intent = new Intent().setClassName(activity, parents[i]);
      if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
        return intent;
      }
    }
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs before getSupportActionBar is read, so an action bar a subclass sets up in this hook is
    // the one configured below.
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (isToolbarEnabled()) {
        // The Up arrow appears only when the subclass reports a reachable parent; the base returns
        // false.
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      } else {
        actionBar.hide();
      }
    }
    // Cancelled in onDestroy, so the hook never runs for a destroyed screen.
    handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The toolbar has the theme's primary colour; -1 leaves its text colour to the toolbar theme.
    onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
  }

  @Override
  protected void onDestroy() {
    // Removed before super.onDestroy, so a pending ad load cannot fire once teardown begins.
    handler.removeCallbacks(delayedAdLoad);
    super.onDestroy();
  }

  /** Sets the screen's content view; called from onCreate. */
  protected void setContentView() {
  }

  /** The toolbar's background and text colours are known; -1 means "use the toolbar theme". */
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isParentReachable() {
    return false;
  }

  /** Class names of the screens this one goes up to, the first reachable one first. */
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  protected String getActivityTypeForAnalytics() {
    return getClass().getSimpleName();
  }

  protected String getActivityTitleForAnalytics() {
    return String.valueOf(getTitle());
  }

  /** Called a moment after the screen is created, for the ad stand-in to load into. */
  public void onDelayedAdLoad() {
  }

  public void setToolbarTitle(int titleResId) {
    setTitle(titleResId);
  }

  /**
   * Finishes a screen's options menu, after the screen inflated its own items.
   *
   * @param addDefaultItems whether the base adds items of its own; it has none in this app
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
    // Ignores the inflater and the flag and returns the platform result for the menu.
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // parentIntent is consulted only when isParentReachable() is true; otherwise Up falls
      // through to the default handling.
      Intent intent = isParentReachable() ? parentIntent(this) : null;
      if (intent != null) {
        // CLEAR_TOP brings an existing instance of the parent forward and drops the screens above
        // it, and finish() removes this one.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }
}
