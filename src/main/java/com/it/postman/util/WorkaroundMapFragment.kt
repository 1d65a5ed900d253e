package com.it.postman.util

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.SupportMapFragment

/** A map fragment that tells its listener when the map is touched, e.g. to stop a scrolling parent. */
class WorkaroundMapFragment : SupportMapFragment() {

    private var listener: OnTouchListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The map's view is wrapped so every touch passes through the wrapper before the map sees
        // it.
        val wrapper = TouchableWrapper(inflater.context)
        wrapper.addView(super.onCreateView(inflater, container, savedInstanceState))
        return wrapper
    }

    fun setListener(listener: OnTouchListener) {
        this.listener = listener
    }

    interface OnTouchListener {
        fun onTouch()
    }

    /** Wraps the map view and reports each press and release before the map handles it. */
    private inner class TouchableWrapper(context: Context) : FrameLayout(context) {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                // Only press and release are reported, not moves. The event is never consumed
                // here, and nothing is reported while no listener is set.
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> listener?.onTouch()
            }
            return super.dispatchTouchEvent(event)
        }
    }
}
