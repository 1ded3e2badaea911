package com.mivorio.dev127586.app1066667;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, so a screen keeps whichever one runs in one field
 * and can cancel it.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
