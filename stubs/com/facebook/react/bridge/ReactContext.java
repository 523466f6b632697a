// Stand-in for React Native's ReactContext (the host, React Native, runs only on a device). Its JavaScript side is
// not here: getJSModule returns a module that records each call (module, method, arguments) in jsCalls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    public final List<List<Object>> jsCalls;

    public ReactContext(Context base) {
        this(base, new CopyOnWriteArrayList<>());
    }

    protected ReactContext(Context base, List<List<Object>> jsCalls) {
        super(base);
        this.jsCalls = jsCalls;
    }

    /**
     * Never throws here. React Native's getJSModule throws when its JavaScript instance isn't set
     * up yet.
     */
    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[]{moduleInterface}, (proxy, method, args) -> {
                    jsCalls.add(Arrays.asList(moduleInterface.getSimpleName(), method.getName(),
                            args == null ? Arrays.asList() : Arrays.asList(args)));
                    return null;
                }));
    }
}
