// Stand-in for Play services Tasks: the result of an asynchronous call. Listeners run on the
// main looper: when the task completes, or (posted) when added after it completed.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {}

    /** Completes on the main looper (posted). */
    void complete(final TResult value, final Exception error) {
        // Completion waits for this post: unlike Play services, where setResult completes the Task
        // at once, isComplete stays false until the main looper runs it, and a second completion
        // is dropped instead of throwing.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (complete) return;
                complete = true;
                result = value;
                exception = error;
                List<Runnable> toRun = new ArrayList<>(pending);
                pending.clear();
                for (Runnable r : toRun) r.run();
            }
        });
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public Exception getException() {
        return exception;
    }

    private void whenComplete(final Runnable r) {
        if (complete) {
            main.post(r);
        } else {
            pending.add(r);
        }
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /**
     * Ignores the activity; Play services removes the listener when that activity stops.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (exception == null) listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (exception != null) listener.onFailure(exception);
            }
        });
        return this;
    }
}
