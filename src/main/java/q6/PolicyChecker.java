package q6;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.prinevia.deviceadmin.ZipsDeviceAdminReceiver;

public class PolicyChecker {

    /**
     * Holds no state, so one shared instance serves every caller.
     */
    public static final PolicyChecker checker = new PolicyChecker();

    /**
     * True when the app's device admin receiver is active.
     */
    public boolean isEnabled(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only this app's ZipsDeviceAdminReceiver counts; other active admins do not.
        return manager.isAdminActive(new ComponentName(context, ZipsDeviceAdminReceiver.class));
    }
}
