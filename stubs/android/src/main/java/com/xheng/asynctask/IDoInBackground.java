// Stand-in for com.xheng.asynctask.IDoInBackground (private xheng library): the work a MyAsyncTask
// runs on its background thread.
package com.xheng.asynctask;

public interface IDoInBackground<Params, Progress, Result> {
    Result doInBackground(IPublishProgress<Progress> publishProgress, Params... params);
}
