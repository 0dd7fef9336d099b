// Stand-in server (not a real game server): plug-ins and event dispatch.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) { }

    private final StandInServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Handler>> handlers = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) { this.server = server; }
    void add(Plugin plugin) { plugins.add(plugin); }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are searched, and a disabled plug-in may register; Bukkit also
        // registers non-public handlers of the listener's own class and rejects a plug-in that is
        // not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            Class<?>[] types = method.getParameterTypes();
            if (info == null || method.isBridge() || types.length != 1 || !Event.class.isAssignableFrom(types[0])) {
                continue;
            }
            method.setAccessible(true);
            List<Handler> list = handlers.computeIfAbsent(types[0], type -> new CopyOnWriteArrayList<>());
            list.add(new Handler(plugin, listener, method, info));
            list.sort(Comparator.comparing(h -> h.info().priority())); // stable: same priority keeps its order
        }
    }

    @Override public void callEvent(Event event) {
        for (Handler h : handlers.getOrDefault(event.getClass(), List.of())) {
            if (!h.plugin().isEnabled()
                    || h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                server.print("Could not pass " + event.getClass().getSimpleName() + " to "
                        + h.plugin().getName() + ": " + cause);
            }
        }
    }

    @Override public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }
}
