// Stand-in for com.xheng.asynctask.IProgressUpdate (private xheng library): receives a
// MyAsyncTask's progress on the main thread.
package com.xheng.asynctask;

public interface IProgressUpdate<Progress> {
    void onProgressUpdate(Progress... values);
}
