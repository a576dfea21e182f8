package nl.talrimex.apps;

import android.os.AsyncTask;

/**
 * A task that fetches what can be known about a track off the main thread; the screens hold the
 * running one so that they can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
