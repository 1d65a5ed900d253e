// Stand-in for AndroidSwipeLayout (swipe row library): a SwipeListener whose callbacks do
// nothing, to override only the ones needed.
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    @Override
    public void onStartOpen(SwipeLayout layout) {}

    @Override
    public void onOpen(SwipeLayout layout) {}

    @Override
    public void onStartClose(SwipeLayout layout) {}

    @Override
    public void onClose(SwipeLayout layout) {}
}
