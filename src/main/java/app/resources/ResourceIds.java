/*
 * Holds four integer resource identifiers as compile-time constants for lookups elsewhere.
 */
package app.resources;

public final class ResourceIds {
    public static final int firstId = 2131820549;
    public static final int secondId = 2131821061;
    public static final int thirdId = 2131821073;
    public static final int fourthId = 2131821074;
}
