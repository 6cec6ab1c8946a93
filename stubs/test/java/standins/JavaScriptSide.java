package standins;

import android.content.Context;

import com.evtevio.EvteVioPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the JavaScript side of a React Native app and the bridge to it: it loads
 * EvteVioPackage as React Native does, calls the module's @ReactMethods by name and receives the
 * BraberixEvent maps the module emits. Like the bridge, it refuses a module whose @ReactMethods
 * share a name or take a parameter type that JavaScript values can't be turned into.
 */
public class JavaScriptSide implements RCTNativeAppEventEmitter {
    /**
     * Only these parameter types are accepted, while React Native also takes float, Callback,
     * Promise and Dynamic.
     */
    private static final List<Class<?>> BRIDGED_TYPES = List.of(boolean.class, Boolean.class, int.class,
            Integer.class, double.class, Double.class, String.class, ReadableMap.class, ReadableArray.class);
    private final BlockingQueue<ReadableMap> events = new LinkedBlockingQueue<>();
    private final NativeModule module;
    private final Map<String, Method> methods = new HashMap<>();
    public boolean print;

    public JavaScriptSide(Context context) {
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        reactContext.setJSModule(RCTNativeAppEventEmitter.class, this);
        // Only the package's first module is loaded; React Native registers every one it returns.
        module = new EvteVioPackage().createNativeModules(reactContext).get(0);
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(ReactMethod.class)) continue;
            if (methods.put(method.getName(), method) != null)
                throw new IllegalArgumentException("Method name already registered: " + method.getName());
            for (Class<?> type : method.getParameterTypes())
                if (!BRIDGED_TYPES.contains(type))
                    throw new IllegalArgumentException("Unknown argument class " + type.getName() + " in " + method.getName());
        }
    }

    @Override
    public void emit(String eventName, Object data) {
        if (print) System.out.println(eventName + " " + data);
        if ("BraberixEvent".equals(eventName)) events.add((ReadableMap) data);
    }

    /**
     * Calls EvteVio.name(args) as JavaScript does: a JSONObject stands for a JavaScript object and
     * arrives as a map, and numbers arrive as doubles, taken as the parameter's type.
     */
    public void call(String name, Object... args) throws Throwable {
        Method method = methods.get(name);
        if (method == null) throw new NoSuchMethodException(module.getName() + "." + name);
        if (method.getParameterCount() != args.length)
            throw new IllegalArgumentException(name + " got " + args.length + " arguments, expected " + method.getParameterCount());
        for (int i = 0; i < args.length; i++) args[i] = fromJavaScript(args[i], method.getParameterTypes()[i]);
        method.setAccessible(true);
        try {
            // Runs on the caller's thread and returns when done; React Native queues the call on
            // its native-modules thread.
            method.invoke(module, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Object fromJavaScript(Object value, Class<?> type) throws JSONException {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return type == int.class || type == Integer.class ? (Object) (int) number : (Object) number;
        }
        if (!(value instanceof JSONObject)) return value;
        WritableNativeMap map = new WritableNativeMap();
        JSONObject object = (JSONObject) value;
        // Only flat objects convert: a nested object, array or null field fails its String cast,
        // though React Native passes these on as nested maps, arrays and nulls.
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object field = object.get(key);
            if (field instanceof Number) map.putDouble(key, ((Number) field).doubleValue());
            else if (field instanceof Boolean) map.putBoolean(key, (Boolean) field);
            else map.putString(key, (String) field);
        }
        return map;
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
