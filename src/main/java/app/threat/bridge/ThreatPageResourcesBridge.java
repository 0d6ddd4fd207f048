/*
 * Public static wrapper that passes a float to the inherited FloatConversions.toInt.
 */
package app.threat.bridge;

public final class ThreatPageResourcesBridge extends FloatConversions {

    public static int scaleValue(float value) {
        return FloatConversions.toInt(value);
    }
}
