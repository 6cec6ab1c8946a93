package standins;

import android.content.Context;

import com.evtevio.EvteVioPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the JavaScript side of a React Native app and the bridge to it: it loads
 * EvteVioPackage as React Native does, calls the module's @ReactMethods by name and receives the
 * BraberixEvent maps the module emits.
 */
public class JavaScriptSide implements RCTNativeAppEventEmitter {
    private final BlockingQueue<ReadableMap> events = new LinkedBlockingQueue<>();
    private final NativeModule module;
    public boolean print;

    public JavaScriptSide(Context context) {
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        reactContext.setJSModule(RCTNativeAppEventEmitter.class, this);
        module = new EvteVioPackage().createNativeModules(reactContext).get(0);
    }

    @Override
    public void emit(String eventName, Object data) {
        if (print) System.out.println(eventName + " " + data);
        if ("BraberixEvent".equals(eventName)) events.add((ReadableMap) data);
    }

    /** Calls EvteVio.name(args) as JavaScript does. */
    public void call(String name, Object... args) throws Throwable {
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    method.invoke(module, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                return;
            }
        }
        throw new NoSuchMethodException(module.getName() + "." + name);
    }

    /** The next event holding key, passing over others; fails after 5 s. */
    public ReadableMap next(String key) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        ReadableMap event;
        while ((event = events.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
            if (event.hasKey(key)) return event;
        }
        throw new AssertionError("No BraberixEvent with " + key);
    }

    /** Forgets the events received so far. */
    public void clear() {
        events.clear();
    }
}
