// Stand-in for com.xheng.MyAsyncTask (private xheng library): a builder-made background task.
// doInBackground runs on a worker thread; progress and the result are delivered on the main
// thread, and only while the optional IIsViewActive says the screen is still there.
// newBuilder() is deliberately not generic: the app calls it both as
// MyAsyncTask.<Void, Integer, String>newBuilder() and as MyAsyncTask.newBuilder() followed by a
// typed IDoInBackground, and only a non-generic method accepts both forms.
package com.xheng;

import android.os.Handler;
import android.os.Looper;

import com.xheng.asynctask.IDoInBackground;
import com.xheng.asynctask.IIsViewActive;
import com.xheng.asynctask.IPostExecute;
import com.xheng.asynctask.IProgressUpdate;
import com.xheng.asynctask.IPublishProgress;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MyAsyncTask {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final IDoInBackground doInBackground;
    private final IProgressUpdate progressUpdate;
    private final IPostExecute postExecute;
    private final IIsViewActive viewActive;

    private MyAsyncTask(Builder b) {
        doInBackground = b.doInBackground;
        progressUpdate = b.progressUpdate;
        postExecute = b.postExecute;
        viewActive = b.viewActive;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private boolean isActive() {
        return viewActive == null || viewActive.isViewActive();
    }

    /** An empty argument array of the parameter type the work was written for (e.g. Void[]). */
    private Object[] noParams() {
        for (java.lang.reflect.Method m : doInBackground.getClass().getMethods()) {
            if (m.getName().equals("doInBackground") && !m.isBridge() && m.getParameterTypes().length == 2) {
                return (Object[]) java.lang.reflect.Array.newInstance(
                        m.getParameterTypes()[1].getComponentType(), 0);
            }
        }
        return new Object[0];
    }

    private void execute() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                IPublishProgress publisher = new IPublishProgress() {
                    @Override
                    public void showProgress(final Object... values) {
                        if (progressUpdate == null) return;
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isActive()) progressUpdate.onProgressUpdate(values);
                            }
                        });
                    }
                };
                final Object result = doInBackground.doInBackground(publisher, noParams());
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (postExecute != null && isActive()) postExecute.onPostExecute(result);
                    }
                });
            }
        });
    }

    public static class Builder {
        private IDoInBackground doInBackground;
        private IProgressUpdate progressUpdate;
        private IPostExecute postExecute;
        private IIsViewActive viewActive;

        public Builder setDoInBackground(IDoInBackground doInBackground) {
            this.doInBackground = doInBackground;
            return this;
        }

        public Builder setProgressUpdate(IProgressUpdate progressUpdate) {
            this.progressUpdate = progressUpdate;
            return this;
        }

        public Builder setPostExecute(IPostExecute postExecute) {
            this.postExecute = postExecute;
            return this;
        }

        public Builder setViewActive(IIsViewActive viewActive) {
            this.viewActive = viewActive;
            return this;
        }

        /** Starts the task; it needs the background work to be set. */
        public MyAsyncTask start() {
            if (doInBackground == null) {
                throw new IllegalStateException("setDoInBackground was not called");
            }
            MyAsyncTask task = new MyAsyncTask(this);
            task.execute();
            return task;
        }
    }
}
