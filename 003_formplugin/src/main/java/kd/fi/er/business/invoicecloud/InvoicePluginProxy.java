/*
 * Loads every implementation of the given type registered with ServiceLoader when the proxy is
 * built; callReplace applies a function to each one in load order and returns the results in the
 * same order, or an empty list when none are registered.
 */
package kd.fi.er.business.invoicecloud;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

/**
 * 扩展点代理：调用以 ServiceLoader 注册的全部扩展，未注册时不做任何事
 */
public class InvoicePluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public InvoicePluginProxy(Class<T> type) {
        ServiceLoader.load(type).forEach(plugins::add);
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
