// Stand-in for com.xheng.asynctask.IPublishProgress (private xheng library): lets background work
// report progress, which MyAsyncTask hands to the main thread.
package com.xheng.asynctask;

public interface IPublishProgress<Progress> {
    void showProgress(Progress... values);
}
