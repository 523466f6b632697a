// Stand-in for React Native's WritableMap (the host, React Native, runs only on a device): a map sent to JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
    void putBoolean(String key, boolean value);

    boolean getBoolean(String key);

    HashMap<String, Object> toHashMap();
}
