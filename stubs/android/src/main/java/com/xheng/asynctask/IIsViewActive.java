// Stand-in for com.xheng.asynctask.IIsViewActive (private xheng library): tells a MyAsyncTask
// whether the screen that started it can still take progress and results.
package com.xheng.asynctask;

public interface IIsViewActive {
    boolean isViewActive();
}
