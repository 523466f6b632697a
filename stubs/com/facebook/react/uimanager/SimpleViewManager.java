// Stand-in for React Native's SimpleViewManager (the host, React Native, runs only on a device): a view manager
// whose views have no children of their own from JavaScript.
package com.facebook.react.uimanager;

import android.view.View;

/**
 * This extends ViewManager directly. React Native's SimpleViewManager goes through
 * BaseViewManager, which adds the common view props.
 */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {
}
