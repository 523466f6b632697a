// Stand-in for React Native's ReadableArray (the host, React Native, runs only on a device): a command's arguments from JavaScript.
package com.facebook.react.bridge;

public interface ReadableArray {
}
