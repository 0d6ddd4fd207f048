package app.util;

public final class ThrowableUtils {
    /**
     * Any lookup or invocation failure is swallowed, so the suppressed throwable is silently
     * dropped.
     */
    public static void addSuppressed(Throwable throwable, Throwable throwable2) {
        try {
            Throwable.class.getDeclaredMethod("addSuppressed", new Class[]{Throwable.class}).invoke(throwable, new Object[]{throwable2});
        } catch (Exception unused) {
        }
    }
}
