// Stand-in for React Native's ThemedReactContext (the host, React Native, runs only on a device): the context of the
// views it creates; it shares the JavaScript side of its application context.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base, reactApplicationContext.jsCalls);
    }
}
