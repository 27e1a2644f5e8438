// Stand-in for com.xheng.asynctask.IPostExecute (private xheng library): receives a MyAsyncTask's
// result on the main thread.
package com.xheng.asynctask;

public interface IPostExecute<Result> {
    void onPostExecute(Result result);
}
