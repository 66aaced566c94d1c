/*
 * Joins the throwable and each cause's toString with " <- ", stopping at the chain's end or at a
 * cause that is the top throwable itself.
 */
package kd.fi.er.common.utils;

public class ThrowableHelper {

    /** 异常及其原因链的说明文本。 */
    public static String toString(Throwable t) {
        StringBuilder text = new StringBuilder(String.valueOf(t));
        for (Throwable cause = t.getCause(); cause != null && cause != t; cause = cause.getCause()) {
            text.append(" <- ").append(cause);
        }
        return text.toString();
    }
}
