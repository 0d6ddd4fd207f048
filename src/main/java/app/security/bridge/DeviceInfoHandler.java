package app.security.bridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.prinevia.zdd.ZDD;

import org.json.JSONArray;

/**
 * Answers device-description commands. Each command handler ignores its JSON arguments.
 */
public class DeviceInfoHandler extends MalwareTaskBase
{
    public DeviceInfoHandler(Context context)
    {
        super(context);
    }


    /**
     * Registers this handler's commands with ZDD.
     */
    public void registerHandlers()
    {
        // Command ids 43, 45 and 47 map to the app version, the OS release and the platform name.
        ZDD.register(43, this::appVersionRequest);
        ZDD.register(45, this::osReleaseRequest);
        ZDD.register(47, this::platformRequest);
    }

    private Object platformRequest(JSONArray jsonArray)
    {
        return getPlatformName();
    }

    private Object osReleaseRequest(JSONArray jsonArray)
    {
        return getOsRelease();
    }

    private Object appVersionRequest(JSONArray jsonArray) throws PackageManager.NameNotFoundException
    {
        return getAppVersion();
    }

    private String getPlatformName()
    {
        return "Android";
    }

    private String getOsRelease()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Looks up this app's own package. NameNotFoundException propagates to whoever invoked command
     * 43, and versionName is null when the manifest sets none.
     */
    private String getAppVersion() throws PackageManager.NameNotFoundException
    {
        PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return pinfo.versionName;
    }

}
