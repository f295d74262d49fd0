/*
 * Runs page fetches on a background thread and reports each finished fetcher to a single
 * TaskListener on the UI thread. doInBackground fetches or posts each fetcher, depending on
 * whether it carries form params, and then publishes it. onProgressUpdate shows at most one
 * network-error toast per task and passes the fetcher to the listener. Cancellation or completion
 * clears the listener.
 */
package com.lorvitix.craigslist.net;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;
import com.lorvitix.craigslist.state.AppSession;
import java.util.Arrays;

public final class PageLoadTask extends AsyncTask {
    /**
     * Static counter; each task takes the current value and advances it.
     */
    private static int taskCounter = 0;

    private TaskListener listener = null;
    private boolean errorShown = false;
    private int taskId;

    public final void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object... fetcherObjects) {
        // execute(fetcher) passes an Object[], so the elements are copied into a PageFetcher[];
        // an argument that is not a PageFetcher fails this copy.
        PageFetcher fetchers[] = Arrays.copyOf(fetcherObjects, fetcherObjects.length, PageFetcher[].class);
        taskId = taskCounter++;
        for (PageFetcher fetcher : fetchers) {
            if (isCancelled()) {
                listener = null;
                return null;
            }

            if (fetcher == null)
                continue;
            // A fetcher that has params is sent as a form post with its own encoding; any other
            // fetcher is a plain fetch.
            if (fetcher.params == null)
                fetcher.fetch();
            else
                fetcher.post(fetcher.params, fetcher.encoding);

            // Checked again after the network call, so a task cancelled while the call was running
            // publishes nothing.
            if (isCancelled()) {
                listener = null;
                return null;
            }
            publishProgress(new PageFetcher[] {fetcher});
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        listener = null;
    }

    @Override
    protected final void onProgressUpdate(Object... fetcherObjects) {
        // publishProgress received a PageFetcher[] directly as its varargs array, so the runtime
        // type here is PageFetcher[] and the cast holds.
        PageFetcher fetchers[] = (PageFetcher[]) fetcherObjects;
        for (PageFetcher fetcher : fetchers) {
            if (isCancelled()) {
                listener = null;
                return;
            }
            // Only the first failure of this task shows a toast
            if (!fetcher.succeeded && !errorShown) {
                Context context = AppSession.getContext();
                if (context != null)
                    Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
                errorShown = true;
            }
            // Precondition: setListener must have been called before the task runs.
            listener.onTaskFinished(fetcher);
        }
    }
}
