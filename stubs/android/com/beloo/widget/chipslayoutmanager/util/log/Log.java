// Stand-in for ChipsLayoutManager's logging helper: writes to android.util.Log.
package com.beloo.widget.chipslayoutmanager.util.log;

public final class Log {
    private Log() {}

    public static void d(String tag, String msg, int value) {
        android.util.Log.d(tag, msg + " " + value);
    }
}
