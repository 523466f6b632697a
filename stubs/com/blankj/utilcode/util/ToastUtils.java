// Stand-in for utilcodex's ToastUtils: the served utilcodex has no r or s. Both show a short toast in the
// application's context, found as that library finds it.
package com.blankj.utilcode.util;

import android.app.ActivityThread;
import android.widget.Toast;

public final class ToastUtils {
    private ToastUtils() {
    }

    public static void r(CharSequence text) {
        show(text);
    }

    public static void s(CharSequence text) {
        show(text);
    }

    private static void show(CharSequence text) {
        Toast.makeText(ActivityThread.currentApplication(), text, Toast.LENGTH_SHORT).show();
    }
}
