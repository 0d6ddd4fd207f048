// Stand-in for Samsung's Knox licence server: it refuses every activation, so the licence never
// becomes active.
package knox;

public final class KnoxLicenseManager {

    private static boolean licenseActive = false;

    public static boolean isLicenseActive() {
        return licenseActive;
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
