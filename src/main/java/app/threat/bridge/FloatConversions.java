package app.threat.bridge;

public class FloatConversions {

    /**
     * Rounds to the nearest int, halves up.
     */
    public static int toInt(float value) {
        // Math.round: 2.5 gives 3, -2.5 gives -2, NaN gives 0, and values beyond int range clamp
        // to its bounds.
        return Math.round(value);
    }
}
