package net.telvira.pojavlaunch.extra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A small key/value board: setValue stores a value and hands it to the listeners of that key. */
public final class ExtraCore {
    /** Called on the thread that set the value. */
    public interface ExtraListener {
        void onValueSet(String key, Object value);
    }

    private static final Map<String, Object> VALUES = new HashMap<>();
    private static final Map<String, List<ExtraListener>> LISTENERS = new HashMap<>();

    private ExtraCore() {}

    public static void setValue(String key, Object value) {
        List<ExtraListener> listeners;
        synchronized (ExtraCore.class) {
            VALUES.put(key, value);
            listeners = new ArrayList<>(LISTENERS.getOrDefault(key, new ArrayList<>()));
        }
        for (ExtraListener l : listeners) l.onValueSet(key, value);
    }

    public static synchronized void addExtraListener(String key, ExtraListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    public static synchronized void removeExtraListener(String key, ExtraListener listener) {
        List<ExtraListener> list = LISTENERS.get(key);
        if (list != null) list.remove(listener);
    }
}
