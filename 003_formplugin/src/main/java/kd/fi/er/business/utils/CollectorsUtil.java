/*
 * Provides a stream collector that sums BigDecimal values mapped from the elements.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class CollectorsUtil {

    /** BigDecimal 求和收集器，空值按 0 计 */
    public static <T> Collector<T, ?, BigDecimal> summingBigDecimal(Function<? super T, BigDecimal> mapper) {
        // Because the reduction starts from ZERO, an empty stream yields 0; for example, the
        // values 1.5, null and 2 sum to 3.5.
        return Collectors.reducing(BigDecimal.ZERO, t -> {
            BigDecimal v = mapper.apply(t);
            return v == null ? BigDecimal.ZERO : v;
        }, BigDecimal::add);
    }
}
