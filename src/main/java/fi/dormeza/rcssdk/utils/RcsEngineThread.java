package fi.dormeza.rcssdk.utils;

import android.os.Handler;
import android.os.Looper;

import fi.dormeza.rcssdk.RcsEngine;

import java.util.concurrent.Semaphore;

/**
 * Thread that runs a Looper and accepts tasks through runTask. The thread registers itself with
 * RcsEngine before it handles any tasks.
 */
public class RcsEngineThread extends Thread {
    private static String DLOG_TAG = "RcsEngineThread";

    /**
     * Starts with zero permits, so the constructor blocks until run has created mHandler and
     * released a permit.
     */
    private Semaphore mSemaphore = new Semaphore(0);
    private Handler mHandler;

    public RcsEngineThread(String threadName)
    {
        try {
            setName(threadName);
            // Constructing the object starts the thread at once, so a subclass's fields may still
            // be unset when run begins.
            start();

            // Now we sure that thread started.
            mSemaphore.acquire();
        } catch (InterruptedException iex) {
            // The thread is started, so its handler is still waited for; the interrupt is kept.
            mSemaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // The engine thread's own looper, not that of the thread running finalize.
        Looper looper = (mHandler != null ? mHandler.getLooper() : null);
        if (looper != null) looper.quit();
    }

    @Override
    public void run() {
        synchronized (this) {
            RcsEngine.registerThread();
            Looper.prepare();
            // mHandler must be set before the release; otherwise runTask could see null once the
            // constructor has returned.
            mHandler = new Handler(Looper.myLooper());
            mSemaphore.release();
        }
        Looper.loop();
    }

    //! Runs given task.
    public void runTask(final Runnable task) {
        this.mHandler.post(task);
    }
}
