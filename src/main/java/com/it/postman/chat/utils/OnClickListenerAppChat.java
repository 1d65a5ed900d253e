package com.it.postman.chat.utils;

import android.view.View;

/** Hands a click on a chat row to a callback with the row's position and the kind of item clicked. */
public class OnClickListenerAppChat implements View.OnClickListener {
    private final int position;
    private final OnClickCallback onClickCallback;
    /**
     * Tells the callback which part of the row was clicked.
     */
    private final String data;

    /**
     * The position is fixed when the listener is made, so a rebound row needs a new listener.
     */
    public OnClickListenerAppChat(int position, OnClickCallback onClickCallback, String data) {
        this.position = position;
        this.onClickCallback = onClickCallback;
        this.data = data;
    }

    @Override
    public void onClick(View view) {
        onClickCallback.onClicked(view, position, data);
    }

    public interface OnClickCallback {
        void onClicked(View view, int position, String data);
    }
}
