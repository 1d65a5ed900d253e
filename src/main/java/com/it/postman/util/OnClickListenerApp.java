package com.it.postman.util;

import android.view.View;

/** Hands a click on a list row to a callback together with the row's position. */
public class OnClickListenerApp implements View.OnClickListener {
    /**
     * Fixed at construction: a recycled row needs a new listener, or clicks report the old
     * position.
     */
    private final int position;
    private final OnClickCallback onClickCallback;

    public OnClickListenerApp(int position, OnClickCallback onClickCallback) {
        this.position = position;
        this.onClickCallback = onClickCallback;
    }

    @Override
    public void onClick(View view) {
        onClickCallback.onClicked(view, position);
    }

    public interface OnClickCallback {
        void onClicked(View view, int position);
    }
}
