// Stand-in for the Facebook SDK (sign-in service): initialisation only records the context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {}

    public static void sdkInitialize(Context context) {
        if (context != null) applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }
}
