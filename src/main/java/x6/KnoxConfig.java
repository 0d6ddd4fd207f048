package x6;

import knox.KnoxLicenseManager;

public class KnoxConfig {

    public static class Settings {

        public static final Settings instance = new Settings();

        /**
         * Knox features are on only once the Knox licence is active.
         */
        public boolean isEnabled() {
            // Asked on every call, so a licence change shows without a restart.
            return KnoxLicenseManager.isLicenseActive();
        }
    }
}
