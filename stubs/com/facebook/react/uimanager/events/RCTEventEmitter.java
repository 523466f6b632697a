// Stand-in for React Native's RCTEventEmitter (the host, React Native, runs only on a device): the JavaScript module
// that receives the events of native views.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

public interface RCTEventEmitter {
    /**
     * Only receiveEvent is declared here. React Native's RCTEventEmitter also declares
     * receiveTouches.
     */
    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
