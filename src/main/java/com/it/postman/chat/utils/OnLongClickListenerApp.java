package com.it.postman.chat.utils;

import android.view.View;

/** Hands a long click on a chat row to a callback with the row's position. */
public class OnLongClickListenerApp implements View.OnLongClickListener {
    private final int position;
    private final OnLongClickCallback onLongClickCallback;

    /**
     * The position is fixed when the listener is made, so a rebound row needs a new listener.
     */
    public OnLongClickListenerApp(int position, OnLongClickCallback onLongClickCallback) {
        this.position = position;
        this.onLongClickCallback = onLongClickCallback;
    }

    @Override
    public boolean onLongClick(View view) {
        onLongClickCallback.onLongClicked(view, position);
        // Returning true consumes the long click, so no normal click follows it.
        return true;
    }

    public interface OnLongClickCallback {
        void onLongClicked(View view, int position);
    }
}
