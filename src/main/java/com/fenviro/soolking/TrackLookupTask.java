package com.fenviro.soolking;

import android.os.AsyncTask;

/**
 * Base of the track info lookups, so the screen can hold and cancel whichever one is running.
 */
public abstract class TrackLookupTask<P, R> extends AsyncTask<P, Void, R>
{
}
