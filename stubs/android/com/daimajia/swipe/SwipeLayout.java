// Stand-in for AndroidSwipeLayout (swipe row library): a FrameLayout whose last child is the
// surface and whose earlier children are the bottom views; dragging the surface left (or open())
// slides it aside to reveal the bottom view on the right; close() slides it back. Listeners get
// onStartOpen/onOpen/onStartClose/onClose.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /**
     * The library's SwipeListener also declares onUpdate and onHandRelease; this stub's listener
     * has only these four callbacks.
     */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private boolean open = false;
    private float downX, downY;
    private float startTranslation;
    private boolean dragging = false;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    public boolean isOpen() {
        return open;
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int revealWidth() {
        int w = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            w = Math.max(w, getChildAt(i).getWidth());
        }
        return w;
    }

    public void open() {
        open(true);
    }

    /**
     * The smooth argument is ignored: the surface jumps straight to its open offset, whereas the
     * library animates the slide when smooth is true.
     */
    public void open(boolean smooth) {
        if (!open) {
            for (SwipeListener l : new ArrayList<>(listeners)) l.onStartOpen(this);
        }
        View surface = getSurfaceView();
        if (surface != null) surface.setTranslationX(-revealWidth());
        boolean was = open;
        open = true;
        if (!was) {
            for (SwipeListener l : new ArrayList<>(listeners)) l.onOpen(this);
        }
    }

    public void close() {
        close(true);
    }

    /**
     * Here too smooth is ignored, so the surface snaps back to zero with no animation, unlike the
     * library's smooth close.
     */
    public void close(boolean smooth) {
        if (open) {
            for (SwipeListener l : new ArrayList<>(listeners)) l.onStartClose(this);
        }
        View surface = getSurfaceView();
        if (surface != null) surface.setTranslationX(0f);
        boolean was = open;
        open = false;
        if (was) {
            for (SwipeListener l : new ArrayList<>(listeners)) l.onClose(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                View surface = getSurfaceView();
                startTranslation = surface == null ? 0f : surface.getTranslationX();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = getSurfaceView();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslation = surface == null ? 0f : surface.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (surface != null) {
                    dragging = true;
                    float t = startTranslation + ev.getX() - downX;
                    t = Math.max(-revealWidth(), Math.min(0f, t));
                    surface.setTranslationX(t);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && surface != null) {
                    dragging = false;
                    if (-surface.getTranslationX() > revealWidth() / 2f) {
                        open(true);
                    } else {
                        close(true);
                    }
                    return true;
                }
                return super.onTouchEvent(ev);
            default:
                return super.onTouchEvent(ev);
        }
    }
}
