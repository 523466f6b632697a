// Stand-in for React Native's NativeModule (the host, React Native, runs only on a device): the type of a package's native modules.
package com.facebook.react.bridge;

public interface NativeModule {
}
