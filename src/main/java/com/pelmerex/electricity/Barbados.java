package com.pelmerex.electricity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.prinevia.zdd.ZDD;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zlog.ZLog;

import java.lang.reflect.Method;

import reflection.ReflectionTarget;

import bootstrap.SdkBootstrap;

public class Barbados extends ContentProvider {
    public static Context appContext;
    private static Barbados instance;
    private ZDD zdd = null;

    // Returns "" when the guard sum is positive; otherwise creates the ZDD once and returns "-".
    private String initZdd(int guard1, int guard2, int guard3, int guard4, float guard5) {
        // Any positive sum returns "" without touching zdd. Only a sum of zero or less builds the
        // ZDD, and the null check keeps that to one build per provider.
        if (guard1 + guard2 + guard3 + guard4 + guard5 <= 0.0f) {
            if (this.zdd == null) {
                ZDeviceEvents.getInstance();

                this.zdd = new ZDD(getContext());
            }
        } else {
            return "";
        }
        return "-";
    }

    /**
     * Returns "" for any positive sum. Otherwise it looks up a ZDeviceEvents method returning
     * String and taking (Object, String, int, float).
     */
    private static String getEventSignature(int guard1, int guard2, int guard3, int guard4, float guard5, float guard6, float guard7, float guard8, float guard9) {
        if (guard1 + guard2 + guard3 + guard4 + guard5 + guard6 + guard7 + guard8 + guard9 > 0) {
            return "";
        }

        return buildSignature(ZDeviceEvents.class, new MethodMatcher() {
            @Override
            public boolean matchesReturnType(Class<?> returnType) {
                return returnType == String.class;
            }

            @Override
            public boolean matchesParameters(Class<?>[] types) {
                return types.length == 4 &&
                       types[0] == Object.class &&
                       types[1] == String.class &&
                       types[2] == int.class &&
                       types[3] == float.class;
            }
        });
    }

    /**
     * Returns "" for any positive sum. Otherwise it looks up a ReflectionTarget method returning
     * Object and taking three Object parameters.
     */
    private static String getObjectSignature(int guard1, int guard2, int guard3, int guard4, float guard5, float guard6, float guard7) {
        if (guard1 + guard2 + guard3 + guard4 + guard5 + guard6 + guard7 > 0.0f) {
            return "";
        }

        return buildSignature(ReflectionTarget.class, new MethodMatcher() {
            @Override
            public boolean matchesReturnType(Class<?> returnType) {
                return returnType == Object.class;
            }

            @Override
            public boolean matchesParameters(Class<?>[] types) {
                if (types.length == 3) {
                    boolean ok = false;
                    // ok is reassigned for each type, so it ends true only if every type is
                    // Object. It stops at the first type that is not.
                    for (Class<?> type : types) {
                        ok = type == Object.class;
                        if (!ok) {
                            break;
                        }
                    }
                    return ok;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Returns "" for any positive sum. Otherwise it looks up a ZDeviceEvents method returning
     * String and taking (any array, String, String, int).
     */
    private static String getArraySignature(int guard1, int guard2, int guard3, int guard4, float guard5, float guard6, float guard7, float guard8) {
        if (guard1 + guard2 + guard3 + guard4 + guard5 + guard6 + guard7 + guard8 > 0.0f) {
            return "";
        }

        return buildSignature(ZDeviceEvents.class, new MethodMatcher() {
            @Override
            public boolean matchesReturnType(Class<?> returnType) {
                return returnType == String.class;
            }

            @Override
            public boolean matchesParameters(Class<?>[] types) {
                return types.length == 4 &&
                       types[0].isArray() &&
                       types[1] == String.class &&
                       types[2] == String.class &&
                       types[3] == int.class;
            }
        });
    }

    /**
     * Only a sum of zero or less reads the static instance. Any positive sum returns null.
     */
    private static Barbados getInstance(int guard1, int guard2, int guard3, int guard4, float guard5, float guard6) {
        if (guard1 + guard2 + guard3 + guard4 + guard5 + guard6 > 0.0f) {
            return null;
        }
        return instance;
    }

    private void startBackgroundInit() {
        SdkBootstrap.start(getContext());
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
    }

    // Builds "owner:name:(params)Lreturn;" for the first declared method accepted by the matcher.
    private static String buildSignature(Class<?> cls, MethodMatcher methodMatcher) {
        for (Method method : cls.getDeclaredMethods()) {
            // The prefix is built before the matcher runs, and a rejected method throws it away.
            // Example:
            // "reflection/ReflectionTarget:m:(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;".
            StringBuilder sb = new StringBuilder();
            sb.append(cls.getName().replace(".", "/"));
            sb.append(":");
            sb.append(method.getName());
            sb.append(":");

            if (!methodMatcher.matchesReturnType(method.getReturnType())) {
                continue;
            }

            if (!methodMatcher.matchesParameters(method.getParameterTypes())) {
                continue;
            }

            sb.append("(");
            for (Class<?> param : method.getParameterTypes()) {
                String type = param.getName().replace(".", "/");
                String prefix = "L";
                String suffix = ";";
                if (param.getName().equals("int")) {
                    prefix = "";
                    suffix = "";
                    type = "I";
                } else if (param.getName().equals("float")) {
                    prefix = "";
                    suffix = "";
                    type = "F";
                } else if (param.getName().length() > 0 && param.getName().charAt(0) == '['){
                    prefix = "";
                    suffix = "";
                    type = param.getName().replace(".", "/");
                }
                sb.append(prefix + type + suffix);
            }
            // The return type is always wrapped as L...;. That fits only reference types, and the
            // matchers here accept only String or Object.
            return sb.append(")").append("L" + method.getReturnType().getName().replace(".", "/") + ";").toString();
        }

        return "";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // The application context is kept rather than the provider context, so static holders
        // outlive this provider.
        appContext = getContext().getApplicationContext();
        // With a zero sum, probe0 reads the static instance. The test below requires it to be
        // null, so only the first provider to reach this point gets past the check; any later one
        // returns false. Probes 1 to 6 all have positive sums and are always null.
        Barbados probe0 = getInstance(0, 0, 0, 0, 0.0f, 0.0f);
        Barbados probe1 = getInstance(1, 0, 0, 0, 0.0f, 0.0f);
        Barbados probe2 = getInstance(1, 1, 0, 0, 0.0f, 0.0f);
        Barbados probe3 = getInstance(1, 1, 1, 0, 0.0f, 0.0f);
        Barbados probe4 = getInstance(1, 1, 1, 1, 0.0f, 0.0f);
        Barbados probe5 = getInstance(1, 1, 1, 1, 1.0f, 0.0f);
        Barbados probe6 = getInstance(1, 1, 1, 1, 1.0f, 1.0f);
        if (probe1 == probe2 && probe3 == probe4 && probe5 == probe6 && probe0 == null) {
            // Every call here has a sum of 1, so each returns "" without reflection and the
            // equality holds.
            String aa0 = getArraySignature(1, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f);
            String aa1 = getArraySignature(0, 1, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f);
            String aa2 = getArraySignature(0, 0, 1, 0, 0.0f, 0.0f, 0.0f, 0.0f);
            String aa3 = getArraySignature(0, 0, 0, 1, 0.0f, 0.0f, 0.0f, 0.0f);
            String aa4 = getArraySignature(0, 0, 0, 0, 1.0f, 0.0f, 0.0f, 0.0f);
            String aa5 = getArraySignature(0, 0, 0, 0, 0.0f, 1.0f, 0.0f, 0.0f);
            String aa6 = getArraySignature(0, 0, 0, 0, 0.0f, 0.0f, 1.0f, 0.0f);
            String aa7 = getArraySignature(0, 0, 0, 0, 0.0f, 0.0f, 0.0f, 1.0f);
            if (aa0.equals(aa1) && aa1.equals(aa2) && aa3.equals(aa4) && aa4.equals(aa5) && aa6.equals(aa7)) {
                // Each call sums to 1, so each returns "" and no lookup runs.
                String bb0 = getEventSignature(1, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                String bb1 = getEventSignature(0, 1, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                String bb2 = getEventSignature(0, 0, 1, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                String bb3 = getEventSignature(0, 0, 0, 1, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                String bb4 = getEventSignature(0, 0, 0, 0, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                String bb5 = getEventSignature(0, 0, 0, 0, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f);
                String bb6 = getEventSignature(0, 0, 0, 0, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f);
                String bb7 = getEventSignature(0, 0, 0, 0, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
                String bb8 = getEventSignature(0, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f);
                if (bb0.equals(bb1) && bb1.equals(bb2) && bb3.equals(bb4) && bb4.equals(bb5) && bb6.equals(bb7)
                        && bb0.equals(bb8)) {
                    // Each call sums to 1, so each returns "" and no lookup runs.
                    String cc0 = getObjectSignature(1, 0, 0, 0, 0.0f, 0.0f, 0.0f);
                    String cc1 = getObjectSignature(0, 1, 0, 0, 0.0f, 0.0f, 0.0f);
                    String cc2 = getObjectSignature(0, 0, 1, 0, 0.0f, 0.0f, 0.0f);
                    String cc3 = getObjectSignature(0, 0, 0, 1, 0.0f, 0.0f, 0.0f);
                    String cc4 = getObjectSignature(0, 0, 0, 0, 1.0f, 0.0f, 0.0f);
                    String cc5 = getObjectSignature(0, 0, 0, 0, 0.0f, 1.0f, 0.0f);
                    String cc6 = getObjectSignature(0, 0, 0, 0, 0.0f, 0.0f, 1.0f);
                    if (cc0.equals(cc1) && cc2.equals(cc3) && cc4.equals(cc5) && cc5.equals(cc6)) {
                        // Each call sums to 1, so each returns "". That means onCreate never
                        // builds the ZDD.
                        String dd0 = initZdd(1, 0, 0, 0, 0.0f);
                        String dd1 = initZdd(0, 1, 0, 0, 0.0f);
                        String dd2 = initZdd(0, 0, 1, 0, 0.0f);
                        String dd3 = initZdd(0, 0, 0, 1, 0.0f);
                        String dd4 = initZdd(0, 0, 0, 0, 1.0f);
                        if (dd0.equals(dd1) && dd2.equals(dd3) && dd4.equals(dd0)) {
                            // instance is set before the library loads, so a failed load still
                            // leaves the provider registered and onCreate still returns true.
                            instance = this;
                            try {
                                System.loadLibrary("dd-sdk-lib");
                                ZLog.logError("Barbados", "Loaded dd-sdk-lib");
                            } catch (Error e) { ZLog.logError("Barbados", "Cannot load dd-sdk-lib"); }
                            // Provider onCreate runs on the main thread before
                            // Application.onCreate, so bootstrap work runs on a separate thread to
                            // avoid delaying app start.
                            new Thread(() -> this.startBackgroundInit()).start();

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
