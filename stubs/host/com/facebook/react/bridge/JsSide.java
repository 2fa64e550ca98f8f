// Stand-in for React Native's JS runtime with the app's JavaScript, which is not in this repository
// and cannot run on a JVM. It is the CatalystInstance that RN's ReactInstanceManager drives: it
// records every call RN makes into JS (events, callbacks, promise results, AppRegistry), and makes
// the calls the app's JavaScript would make, through RN's own module wrappers on the native-modules
// thread, and through the view managers as RN's UIManager does.
package com.facebook.react.bridge;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ViewManagerOnDemandReactPackage;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class JsSide implements InvocationHandler {
    private static volatile JsSide current;
    /** Prints each line as it is recorded, as the start does. */
    public static volatile boolean echo;

    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, String> callbacks = new ConcurrentHashMap<>();
    private final AtomicInteger nextCallbackId = new AtomicInteger();
    private final AtomicInteger nextViewTag = new AtomicInteger(2);
    private final Map<String, ViewManager> viewManagers = new HashMap<>();
    private final Map<Integer, View> views = new HashMap<>();
    private final Map<Integer, ViewManager> managersOfViews = new HashMap<>();
    private final JavaScriptModuleRegistry jsModules = new JavaScriptModuleRegistry();
    private final ReactInstanceManager manager;
    private final ReactApplicationContext context;
    private final NativeModuleRegistry registry;
    private final ReactQueueConfigurationImpl queues;
    private final CatalystInstance instance;
    private Map<String, JavaModuleWrapper> javaModules;
    private volatile boolean destroyed;

    private JsSide(ReactInstanceManager manager, ReactApplicationContext context) {
        this.manager = manager;
        this.context = context;
        this.registry = ReflectionHelpers.callInstanceMethod(manager, "processPackages",
                ClassParameter.from(ReactApplicationContext.class, context),
                ClassParameter.from(List.class, manager.getPackages()),
                ClassParameter.from(boolean.class, false));
        this.queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(),
                e -> {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                });
        this.instance = (CatalystInstance) Proxy.newProxyInstance(CatalystInstance.class.getClassLoader(),
                new Class<?>[] {CatalystInstance.class}, this);
    }

    /** Makes the React context, as RN's createReactContext does once the bundle is loaded. */
    public static ReactApplicationContext createContext(ReactInstanceManager manager) {
        ReactApplicationContext context = new ReactApplicationContext(
                ReflectionHelpers.getField(manager, "mApplicationContext"));
        context.setJSExceptionHandler(manager.getDevSupportManager());
        JsSide side = new JsSide(manager, context);
        context.initializeWithInstance(side.instance);
        current = side;
        return context;
    }

    /** The JS side of the running app, or null before RN has made its context. */
    public static JsSide current() {
        return current;
    }

    public ReactApplicationContext getContext() {
        return context;
    }

    /** The native module JS knows by this name. */
    public NativeModule module(String name) {
        return registry.getModule(name);
    }

    /** Every line recorded so far: calls into JS, callbacks, promise results and rejections. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    private void record(String line) {
        lines.add(line);
        if (echo) System.out.println(line);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getReactQueueConfiguration":
                return queues;
            case "getJSModule":
                return jsModules.getJavaScriptModule(instance, (Class) args[0]);
            case "callFunction":
                // Only records the call, where RN's own CatalystInstance hands it to the JS
                // runtime to run.
                record("js " + args[0] + "." + args[1] + " " + args[2]);
                return null;
            case "invokeCallback":
                // Records the callback's values under the label made with its id, instead of
                // passing them into JS as RN's instance does.
                recordCallback(callbacks.get((Integer) args[0]), (ReadableArray) args[1]);
                return null;
            case "getNativeModule":
                if (args[0] instanceof Class) return registry.getModule((Class) args[0]);
                return registry.hasModule((String) args[0]) ? registry.getModule((String) args[0]) : null;
            case "hasNativeModule":
                return registry.hasModule((Class) args[0]);
            case "getNativeModules":
                return registry.getAllModules();
            case "initialize":
                // The UI thread hands the lifecycle to the context first, as it does on a device
                // while the bundle loads; then the modules are told that JS is ready.
                queues.getUIQueueThread().runOnQueue(() ->
                        queues.getNativeModulesQueueThread().runOnQueue(registry::notifyJSInstanceInitialized));
                return null;
            case "destroy":
                destroyed = true;
                // Only marks the instance destroyed and notifies the modules. RN's own destroy
                // also tears down the bridge and its queue threads, which keep running here.
                queues.getNativeModulesQueueThread().runOnQueue(registry::notifyJSInstanceDestroy);
                return null;
            case "isDestroyed":
                return destroyed;
            case "hasRunJSBundle":
                // Always true, since there is no bundle to load; RN's instance reports whether its
                // bundle has actually run.
                return true;
            case "getSourceURL":
                // A fixed URL, where RN gives the source the bundle was really loaded from.
                return "assets://index.android.bundle";
            case "toString":
                return "JsSide";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                Class<?> type = method.getReturnType();
                // Any other CatalystInstance method does nothing and returns false, zero or null
                // according to its return type, where RN's instance would act on the call.
                return type == boolean.class ? false : type.isPrimitive() && type != void.class ? 0 : null;
        }
    }

    private void recordCallback(String label, ReadableArray args) {
        if (label.startsWith("reject ") && args.size() > 0 && args.getType(0) == ReadableType.Map) {
            ReadableMap error = args.getMap(0);
            record(label + " " + error.getString("code") + ": " + error.getString("message"));
        } else if (label.startsWith("resolve ")) {
            String values = args.toString();
            record(label + " " + values.substring(1, values.length() - 1));
        } else {
            record(label + " " + args);
        }
    }

    /** Calls a module's @ReactMethod as JS does, with JSON arguments; callbacks are added for it. */
    public void call(String moduleName, String methodName, String jsonArgs) throws JSONException {
        JavaModuleWrapper wrapper = javaModules().get(moduleName);
        if (wrapper == null) throw new IllegalArgumentException("No native module " + moduleName);
        List<JavaModuleWrapper.MethodDescriptor> methods = wrapper.getMethodDescriptors();
        for (int i = 0; i < methods.size(); i++) {
            JavaModuleWrapper.MethodDescriptor descriptor = methods.get(i);
            if (!descriptor.name.equals(methodName)) continue;
            WritableNativeArray args = (WritableNativeArray) fromJson(new JSONArray(jsonArgs.isEmpty() ? "[]" : jsonArgs));
            String label = moduleName + "." + methodName;
            for (Class<?> parameter : parameterTypes(wrapper.getModule().getClass(), methodName)) {
                if (parameter == Callback.class) args.pushDouble(callback("callback " + label));
                if (parameter == Promise.class) {
                    args.pushDouble(callback("resolve " + label));
                    args.pushDouble(callback("reject " + label));
                }
            }
            int methodId = i;
            context.runOnNativeModulesQueueThread(() -> wrapper.invoke(methodId, args));
            return;
        }
        throw new IllegalArgumentException("No method " + methodName + " in " + moduleName);
    }

    private static Class<?>[] parameterTypes(Class<?> moduleClass, String methodName) {
        for (Method method : moduleClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                return method.getParameterTypes();
            }
        }
        return new Class<?>[0];
    }

    private int callback(String label) {
        int id = nextCallbackId.getAndIncrement();
        callbacks.put(id, label);
        return id;
    }

    private synchronized Map<String, JavaModuleWrapper> javaModules() {
        if (javaModules == null) {
            javaModules = new HashMap<>();
            for (JavaModuleWrapper wrapper : registry.getJavaModules(instance)) {
                javaModules.put(wrapper.getName(), wrapper);
            }
        }
        return javaModules;
    }

    /** Creates a native view in the activity's React root, as the UIManager does; returns its tag. */
    public int createView(String viewName) {
        int tag = nextViewTag.getAndAdd(2);
        UiThreadUtil.runOnUiThread(() -> {
            Activity activity = context.getCurrentActivity();
            ViewManager viewManager = viewManager(viewName);
            View view = viewManager.createView(tag, new ThemedReactContext(context, activity), null, null,
                    new JSResponderHandler());
            ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            root.addView(view);
            view.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            view.layout(0, 0, root.getWidth(), root.getHeight());
            views.put(tag, view);
            managersOfViews.put(tag, viewManager);
        });
        return tag;
    }

    /** Sets props on a view through its manager's @ReactProp setters. */
    public void setProps(int tag, String jsonProps) throws JSONException {
        ReadableMap props = (ReadableMap) fromJson(new JSONObject(jsonProps));
        UiThreadUtil.runOnUiThread(() ->
                managersOfViews.get(tag).updateProperties(views.get(tag), new ReactStylesDiffMap(props)));
    }

    /** Sends a command by its name's id in the manager's commands map, as a string, as RN does. */
    public void command(int tag, String commandName, String jsonArgs) throws JSONException {
        ReadableArray args = (ReadableArray) fromJson(new JSONArray(jsonArgs.isEmpty() ? "[]" : jsonArgs));
        UiThreadUtil.runOnUiThread(() -> {
            ViewManager manager = managersOfViews.get(tag);
            Object commandId = manager.getCommandsMap().get(commandName);
            manager.receiveCommand(views.get(tag), String.valueOf(commandId), args);
        });
    }

    /** The view manager named so, made once from the app's packages, as the UIManager makes them. */
    private synchronized ViewManager viewManager(String name) {
        if (!viewManagers.containsKey(name)) {
            for (ReactPackage reactPackage : manager.getPackages()) {
                if (reactPackage instanceof ViewManagerOnDemandReactPackage) {
                    ViewManager made = ((ViewManagerOnDemandReactPackage) reactPackage).createViewManager(context, name);
                    if (made != null) viewManagers.put(name, made);
                } else {
                    for (ViewManager made : reactPackage.createViewManagers(context)) {
                        if (made.getName().equals(name)) viewManagers.put(name, made);
                    }
                }
            }
        }
        return viewManagers.get(name);
    }

    /** Turns JSON into JS values: numbers become doubles, as they cross the bridge. */
    public static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            WritableNativeMap map = new WritableNativeMap();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = fromJson(object.get(key));
                if (value == null) map.putNull(key);
                else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
                else if (value instanceof Double) map.putDouble(key, (Double) value);
                else if (value instanceof String) map.putString(key, (String) value);
                else if (value instanceof WritableNativeMap) map.putMap(key, (WritableNativeMap) value);
                else map.putArray(key, (WritableNativeArray) value);
            }
            return map;
        }
        if (json instanceof JSONArray) {
            WritableNativeArray array = new WritableNativeArray();
            JSONArray items = (JSONArray) json;
            for (int i = 0; i < items.length(); i++) {
                Object value = fromJson(items.get(i));
                if (value == null) array.pushNull();
                else if (value instanceof Boolean) array.pushBoolean((Boolean) value);
                else if (value instanceof Double) array.pushDouble((Double) value);
                else if (value instanceof String) array.pushString((String) value);
                else if (value instanceof WritableNativeMap) array.pushMap((WritableNativeMap) value);
                else array.pushArray((WritableNativeArray) value);
            }
            return array;
        }
        if (json instanceof Number) return ((Number) json).doubleValue();
        return json == JSONObject.NULL ? null : json;
    }
}
