package com.jalvomex.nadadering.mobilelegends;

import android.os.AsyncTask;

/**
 * A track-info lookup. A screen keeps the running one in one field of this type and cancels it;
 * its result reaches the listener on the main thread, and a cancelled task hands back nothing.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
