// Stand-in for the Bukkit API (see README): only what AegisAC and the stand-in server call.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler spec) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, so non-public handlers are skipped; Bukkit also
        // registers a listener's own declared private handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler spec = method.getAnnotation(EventHandler.class);
            if (spec != null && method.getParameterCount() == 1) handlers.add(new Handler(listener, method, spec));
        }
        handlers.sort(Comparator.comparing(handler -> handler.spec().priority()));
    }

    public void unregisterAll(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    /** Hands the event to every handler whose parameter type accepts it, by priority. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException ex) {
                Bukkit.getServer().print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.method().getName() + ": " + (ex.getCause() != null ? ex.getCause() : ex));
            }
        }
    }
}
