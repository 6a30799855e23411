// Stand-in for the Paper API's PluginManager: plugins, event handlers and permission defaults.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;

public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        List<Handler> added = new ArrayList<>(handlers);
        // Only public methods are scanned, so a private or protected @EventHandler is never called
        // here, while Bukkit also registers a listener's non-public declared methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                added.add(new Handler(plugin, listener, method, info));
            }
        }
        added.sort(Comparator.comparing(handler -> handler.info().priority()));
        handlers.clear();
        handlers.addAll(added);
    }

    /** Hands the event to each enabled plugin's handlers for its type, in priority order. */
    public void callEvent(PlayerEvent event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event) || !handler.plugin().isEnabled()
                    || (event.isCancelled() && handler.info().ignoreCancelled())) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                Bukkit.getServer().print("[SEVERE] Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName() + ": " + cause);
            }
        }
    }

    public void setPermissionDefault(String node, String value) {
        permissionDefaults.put(node, value.toLowerCase(Locale.ROOT));
    }

    /** true, false or op as plugin.yml declares the node; a node it does not declare is for ops. */
    public boolean getPermissionDefault(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            // Bukkit's "not op" forms, such as notop, fall here and count as op, whereas Bukkit
            // grants them only to non-ops.
            default -> op;
        };
    }
}
