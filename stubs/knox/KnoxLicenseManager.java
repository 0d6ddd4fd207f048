// Stand-in for Samsung's Knox licence server: it refuses every activation, so the licence never
// becomes active, and every Knox call that needs the licence is refused.
package knox;

public final class KnoxLicenseManager {

    private static boolean licenseActive = false;

    public static boolean isLicenseActive() {
        return licenseActive;
    }

    /**
     * What Samsung's SDK throws from a licensed call while the app's licence is not active.
     */
    public static SecurityException refusal() {
        return new SecurityException("Knox licence is not active");
    }

    public static final class Activator {

        /**
         * Asks the licence server to activate the app's Knox licence; the answer is a refusal.
         */
        public static boolean activate() {
            System.out.println("Knox licence server: activation refused");
            licenseActive = false;
            return false;
        }
    }
}
