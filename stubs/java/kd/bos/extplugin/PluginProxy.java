/*
 * Stand-in for the host platform's extension-plugin proxy: the plugins of an extension point are
 * the implementations of its interface registered with java.util.ServiceLoader.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        PluginProxy<T> proxy = new PluginProxy<>();
        ServiceLoader.load(type).forEach(proxy.plugins::add);
        return proxy;
    }

    /** Calls every plugin and gives one result each; no plugin gives an empty list. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        plugins.forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }
}
