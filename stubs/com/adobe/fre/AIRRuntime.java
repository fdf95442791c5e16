/*
 * Stand-in for the AIR runtime's host part: it loads the extension's initializer, creates contexts
 * bound to the app's Activity, calls their functions by name with ActionScript values and collects
 * the status events that they send from any thread.
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AIRRuntime {
    public static class StatusEvent {
        public final FREContext context;
        public final String code;
        public final String level;

        StatusEvent(FREContext context, String code, String level) {
            this.context = context;
            this.code = code;
            this.level = level;
        }

        @Override
        public String toString() {
            return code + ": " + level;
        }
    }

    final Activity activity;
    final List<StatusEvent> events = Collections.synchronizedList(new ArrayList<StatusEvent>());
    private final FREExtension extension;

    public AIRRuntime(String initializer, Activity activity) throws ReflectiveOperationException {
        this.activity = activity;
        extension = (FREExtension) Class.forName(initializer).getDeclaredConstructor().newInstance();
        extension.initialize();
    }

    public FREContext createContext(String type) {
        FREContext context = extension.createContext(type);
        if (context == null) {
            throw new IllegalArgumentException("no context of type " + type);
        }
        context.runtime = this;
        context.functions = context.getFunctions();
        return context;
    }

    /** Arguments: String, Integer, Double, Boolean, null, byte[] and List or Object[] of those. */
    public Object call(FREContext context, String name, Object... args) {
        FREFunction function = context.functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException("no function " + name);
        }
        FREObject[] argv = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            argv[i] = toFRE(args[i]);
        }
        return toJava(function.call(context, argv));
    }

    /** The events sent so far, oldest first; each is taken once. */
    public List<StatusEvent> takeEvents() {
        synchronized (events) {
            List<StatusEvent> taken = new ArrayList<>(events);
            events.clear();
            return taken;
        }
    }

    public int eventCount() {
        synchronized (events) {
            return events.size();
        }
    }

    static FREObject toFRE(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return new FREByteArray(((byte[]) value).clone());
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof List) {
            List<FREObject> elements = new ArrayList<>();
            for (Object element : (List<?>) value) {
                elements.add(toFRE(element));
            }
            return new FREArray(elements);
        }
        if (value instanceof Long) {
            value = ((Long) value).intValue();
        }
        return new FREObject(value);
    }

    /** A ByteArray comes back as byte[], an Array as a List, a BitmapData as itself. */
    public static Object toJava(FREObject object) {
        if (object == null || object instanceof FREBitmapData) {
            return object;
        }
        if (object instanceof FREByteArray) {
            return ((FREByteArray) object).bytes.clone();
        }
        if (object instanceof FREArray) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) object.value) {
                list.add(toJava((FREObject) element));
            }
            return list;
        }
        return object.value;
    }
}
