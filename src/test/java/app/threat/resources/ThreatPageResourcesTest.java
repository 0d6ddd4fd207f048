package app.threat.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.AppStart;
import support.Core;

/** Translations and the threat page's resources. */
@RunWith(RobolectricTestRunner.class)
public class ThreatPageResourcesTest {

    private Application app;

    @Before
    public void start() throws Exception {
        app = AppStart.start();
    }

    @Test
    public void translateNamesTheAppFallsBackAndReturnsMissingKeys() throws Exception {
        // Keys resolve to English text. A key naming a group, such as secure_web.alert, or an
        // unknown key comes back unchanged.
        assertEquals("Security is protecting your device", ThreatPageResources.translate(app, "app_is_protecting_your_device"));
        assertEquals("Go back", ThreatPageResources.translate(app, "secure_web.alert.go_back"));
        assertEquals("secure_web.alert", ThreatPageResources.translate(app, "secure_web.alert"));
        assertEquals("no.such.key", ThreatPageResources.translate(app, "no.such.key"));

        // A lang.update event stores the new language code; after it, this key is expected to read
        // "Details".
        Core.ask("com.prinevia.lang.update", "{\"langCode\":\"fr\"}");
        assertEquals("fr", AppStart.get("app.threat.resources.ThreatPageResources", "language"));
        assertEquals("Details", ThreatPageResources.translate(app, "threat_details.details"));
    }

    @Test
    public void threatResourcesCarryThemeHtmlImagesTextsAndColorMode() throws Exception {
        // colorMode 0 is resolved from the device: 1 in the default configuration, 2 under the
        // night qualifier.
        JSONObject resources = new JSONObject(Core.ask("com.prinevia.zlang.get_resources", "{\"type\":\"threat\",\"colorMode\":0}"));
        assertTrue(resources.getJSONObject("theme").has("light"));
        assertTrue(resources.getString("html").contains("<html>"));
        for (String image : new String[]{"malicious_shield", "warning_shield", "critical_shield", "ok_shield", "logo", "dark_logo", "light_logo"}) {
            // Each named image is inline SVG markup.
            assertTrue(image, resources.getString(image).startsWith("<svg"));
        }
        assertEquals("Continue anyway", resources.getJSONObject("text").getString("continueAnywayButtonTitle"));
        assertEquals(1, resources.getInt("colorMode"));

        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(2, new JSONObject(Core.ask("com.prinevia.zlang.get_resources", "{\"colorMode\":0}")).getInt("colorMode"));
        // A non-threat type carries no theme, and a missing colorMode still answers 1.
        JSONObject other = new JSONObject(Core.ask("com.prinevia.zlang.get_resources", "{\"type\":\"other\"}"));
        assertFalse(other.has("theme"));
        assertEquals(1, other.getInt("colorMode"));
    }
}
