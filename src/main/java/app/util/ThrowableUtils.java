/*
 * Attaches a suppressed throwable through reflection, quietly doing nothing when the method is
 * missing or the call fails.
 */
package app.util;

public final class ThrowableUtils {
    public static void addSuppressed(Throwable throwable, Throwable suppressed) {
        try {
            Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class).invoke(throwable, suppressed);
        } catch (Exception unused) {
        }
    }
}
