package app.security.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.deviceinfo.SimChangeInfo;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.log.AuditLogRulesInfo;
import com.prinevia.zdd.ZDD;
import com.prinevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps Knox threat-policy, audit-log, certificate and SIM queries to ZDD commands. The threat
 * policy, rules package and callback flag are static, so every instance shares them.
 */
public class MtdHandler extends MalwareTaskBase
{
    /**
     * Monitor that dumpAuditLog waits on and auditResultReceiver notifies when a DUMP_LOG_RESULT
     * broadcast arrives.
     */
    public static final Object auditLock = new Object();

    private static String logTag = "ZKNOX";

    /**
     * Created on first use by applyPackageRules. Until then readProc and getProcessIds throw, and
     * isMtdSigEnabled returns false.
     */
    private static knox.ThreatPolicy threatPolicy = null;
    /**
     * Last package whose rules were applied. The rules-removed receiver applies rules again for
     * it.
     */
    private static String rulesPackage = null;
    /**
     * Keeps command 32 registered at most once per process, across all instances.
     */
    private static boolean handlerRegistered = false;

    public MtdHandler(Context context)
    {
        super(context);
        // A registration failure is only logged, so the handler still constructs, but the
        // receivers never fire.
        try
        {
            context.registerReceiver(rulesRemovedReceiver, new IntentFilter("com.samsung.android.knox.intent.action.MTDL_PACKAGE_RULES_REMOVED"));
            IntentFilter auditResultFilter  =  new IntentFilter();
            auditResultFilter.addAction("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT");
            auditResultFilter.addAction("com.samsung.android.knox.intent.action.LOG_EXCEPTION");
            auditResultFilter.addAction("com.samsung.android.knox.intent.action.AUDIT_CRITICAL_SIZE");
            auditResultFilter.addAction("com.samsung.android.knox.intent.action.AUDIT_MAXIMUM_SIZE");
            auditResultFilter.addAction("com.samsung.android.knox.intent.action.AUDIT_FULL_SIZE");

            context.registerReceiver(auditResultReceiver,auditResultFilter);
        }
        catch (Exception e)
        {
            ZLog.infoException("Unable to register rules removed listener", e);
        }
    }

    /**
     * Registers this handler's commands with ZDD.
     */
    public void registerHandlers()
    {
        ZDD.register(29, this::certificatesRequest);

        ZDD.register(30,this::dumpAuditLogRequest);

        ZDD.register(31, this::readProcRequest);

        ZDD.register(223, this::simChangeInfoRequest);

        ZDD.register(239, this::processIdsRequest);

        ZDD.register(240, this::mtdSupportedRequest);

        ZDD.register(241, this::mtdSigEnabledRequest);

        // Command 242 creates the threat policy, so 31, 239 and 241 give real answers only after
        // it has run.
        ZDD.register(242, this::applyPackageRulesRequest);

    }

    private Object mtdSupportedRequest(JSONArray jsonArray)
    {
        return isMtdSupported();
    }

    private Object mtdSigEnabledRequest(JSONArray jsonArray)
    {
        return isMtdSigEnabled();
    }

    private Object applyPackageRulesRequest(JSONArray jsonArray)
    {
        String packageName = getStringOrNull(jsonArray, 0);
        return applyPackageRules(packageName);
    }

    /**
     * Processes the certificates request messages.
     *
     * @return The subject names of the keystore certificates as a JSONArray.
     */
    private Object certificatesRequest(JSONArray jsonArray)
    {
        return listCertificates();
    }

    private Object dumpAuditLogRequest(JSONArray array)
    {
        return dumpAuditLog();
    }

    private Object readProcRequest(JSONArray jsonArray)
    {
        String filePath = getStringOrNull(jsonArray, 0);
        return readProc(filePath);
    }

    private Object simChangeInfoRequest(JSONArray jsonArray)
    {
        return getSimChangeInfo();
    }

    private Object processIdsRequest(JSONArray jsonArray)
    {
        String packageName = getStringOrNull(jsonArray, 0);
        return getProcessIds(packageName);
    }

    /**
     * Splits a /proc path. "/proc/meminfo" reads "meminfo", "/proc/123/status" reads "status" for
     * pid 123, and "/proc/net/tcp" reads "net/tcp". Paths outside /proc return "".
     */
    private String readProc(String filePath)
    {
        String content = "";
        if (threatPolicy != null)
        {
            if (filePath.startsWith("/proc/"))
            {
                // 6 is the length of "/proc/".
                filePath = filePath.substring(6);
                int spSlash = filePath.indexOf("/");
                if (spSlash < 0)
                {
                    ZLog.logDebug(logTag, "reading proc file " + filePath);
                    content = threatPolicy.readProcFile(filePath);
                }
                else if (spSlash > 0 && TextUtils.isDigitsOnly(filePath.substring(0,spSlash)))
                {
                    int pid = Integer.parseInt(filePath.substring(0,spSlash));
                    filePath = filePath.substring(spSlash+1);
                    ZLog.logDebug(logTag, "reading proc PID file " + filePath + " | " + pid);
                    content = threatPolicy.readProcPidFile(filePath, pid);
                }
                else
                {
                    ZLog.logDebug(logTag, "reading proc file " + filePath);
                    content = threatPolicy.readProcFile(filePath);
                }
            }
            else
            {
                ZLog.logDebug(logTag, "returning ... " + filePath);
            }
        }
        else
        {
            throw new RuntimeException("No knoxThreatPolicy");
        }
        return content;
    }

    /**
     * The first argument is either a plain path or an object holding "filePath". /proc paths go
     * through the threat policy, and all others are read directly.
     */
    private String readFileRequest(JSONArray params) throws IOException, JSONException
    {
        String filePath;
        Object param0 = params.get(0);
        if (param0 instanceof JSONObject)
        {
            filePath = ((JSONObject) param0).getString("filePath");
        }
        else
        {
            filePath = param0.toString();
        }

        if (filePath.startsWith("/proc/"))
        {
            return readProc(filePath);
        }

        return readFile(filePath);
    }

    /**
     * Reads the whole file into memory and decodes it with the platform default charset.
     */
    private String readFile(String filePath) throws IOException
    {
        try (FileInputStream inputStream = new FileInputStream(filePath))
        {
            byte[] buffer = new byte[4096];
            int n;
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            while ((n = inputStream.read(buffer)) > 0)
            {
                result.write(buffer, 0, n);
            }
            return result.toString();
        }
    }

    /**
     * Command 32 is registered with priority 200, and only after package rules have been applied.
     */
    private void registerScanCallback()
    {
        if (!handlerRegistered)
        {
            ZDD.registerWithPriority(32, this::readFileRequest, 200);
            handlerRegistered = true;
        }
    }

    private JSONArray getProcessIds(String packageName)
    {
        if (threatPolicy != null)
        {
            List<Integer> processIds = threatPolicy.getProcessIds(packageName);
            JSONArray procArray = new JSONArray();
            for (Integer processId: processIds)
            {
                procArray.put(processId.intValue());
            }
            ZLog.logDebug(logTag, "returning process array " + procArray.length());
            return procArray;
        }
        else
        {
            throw new RuntimeException("No knoxThreatPolicy");
        }
    }

    /**
     * The currentSimInfo and previousSimInfo keys are left out when the Knox value is null. Any
     * Throwable is rethrown unchanged through sneakyThrow.
     */
    private JSONObject getSimChangeInfo()
    {
        try
        {
            SimChangeInfo simChangeInfo = EnterpriseDeviceManager.getInstance(context).getDeviceInventory().getLastSimChangeInfo();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("changeOperation", simChangeInfo.changeOperation);
            jsonObject.put("changeTime", simChangeInfo.changeTime);
            if(simChangeInfo.currentSimInfo != null)
            {
                JSONObject simJson = new JSONObject();
                simJson.put("operatorName", simChangeInfo.currentSimInfo.operatorName);
                simJson.put("operator", simChangeInfo.currentSimInfo.operator);
                simJson.put("countryIso", simChangeInfo.currentSimInfo.countryIso);
                simJson.put("phoneNumber", simChangeInfo.currentSimInfo.phoneNumber);
                simJson.put("serialNumber", simChangeInfo.currentSimInfo.serialNumber);
                jsonObject.put("currentSimInfo", simJson);
            }
            if(simChangeInfo.previousSimInfo != null)
            {
                JSONObject simJson = new JSONObject();
                simJson.put("operatorName", simChangeInfo.previousSimInfo.operatorName);
                simJson.put("operator", simChangeInfo.previousSimInfo.operator);
                simJson.put("countryIso", simChangeInfo.previousSimInfo.countryIso);
                simJson.put("phoneNumber", simChangeInfo.previousSimInfo.phoneNumber);
                simJson.put("serialNumber", simChangeInfo.previousSimInfo.serialNumber);
                jsonObject.put("previousSimInfo", simJson);
            }
            return jsonObject;
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Static, so it holds no handler reference. Only DUMP_LOG_RESULT wakes waiters, and the other
     * registered actions are only logged.
     */
    private static final BroadcastReceiver auditResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            ZLog.logDebug(logTag, "Received action : " + action);

            // Here we need a way to notify that the dump has completed.
            if ("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT".equals(intent.getAction()))
            {
              synchronized (auditLock)
              {
                auditLock.notifyAll();
              }
            }
        }
    };

    /**
     * Turns the audit log on if it is off and dumps it compressed to knox_audit_dump.gz. Then
     * waits up to 5 s for the result broadcast, decompresses the dump to knox_audit_dump.txt and
     * returns that file's absolute path.
     */
    public String dumpAuditLog()
    {
        try
        {
            AuditLog auditLogPolicy = EnterpriseKnoxManager.getInstance(context)
                                                           .getAuditLogPolicy();

            if(!auditLogPolicy.isAuditLogEnabled())
            {
                // Audit log is not enabled, so let's enable and make sure we collect everything.
                AuditLogRulesInfo auditLogRulesInfo = new AuditLogRulesInfo();
                auditLogRulesInfo.setKernelLogsEnabled(true);
                auditLogRulesInfo.setSeverityRule(4);
                auditLogPolicy.setAuditLogRules(auditLogRulesInfo);
                boolean res = auditLogPolicy.enableAuditLog();
                ZLog.logInfo(logTag, "Enabling audit log: " + res);
            }

            File gz = context.getFileStreamPath("knox_audit_dump.gz");
            File txt = context.getFileStreamPath("knox_audit_dump.txt");

            // Starts from an empty file so no bytes from an earlier dump remain. MODE_TRUNCATE
            // below empties it as well.
            if (gz.exists())
            {
                gz.delete();
            }

            // A createNewFile failure is only logged, since MODE_CREATE on the open below creates
            // the file anyway.
            try
            {
                gz.createNewFile();
            }
            catch (IOException e)
            {
                String msg = "Dump failed: " + e.getMessage();
                ZLog.logError(logTag, msg);
            }

            ParcelFileDescriptor ofd = ParcelFileDescriptor.open(gz,
                                                            ParcelFileDescriptor.MODE_READ_WRITE |
                                                            ParcelFileDescriptor.MODE_CREATE |
                                                            ParcelFileDescriptor.MODE_TRUNCATE);

            final boolean dumped = auditLogPolicy.dumpLogFile(-1, -1, null, ofd);
            ZLog.logDebug(logTag, "dump logs : " + dumped);

            ZLog.logInfo(logTag, "Will now wait max 5000ms for audit log result...");
            try
            {
                synchronized (auditLock)
                {
                    // Returns after 5000 ms even when no broadcast came. Decompression below runs
                    // either way, and an incomplete gzip file makes it throw.
                    auditLock.wait(5000);
                }
            }
            catch (InterruptedException e)
            {
                // ignore
            }
            ZLog.logInfo(logTag, "Finished waiting for audit log result");

            ofd.close();


            try (FileInputStream fis = new FileInputStream(gz);
                 GZIPInputStream gis = new GZIPInputStream(fis);
                 FileOutputStream fos = new FileOutputStream(txt))
            {
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = gis.read(buffer, 0, 4096)) > 0)
                {
                    fos.write(buffer, 0 , n);
                }
            }

            return txt.getAbsolutePath();
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Returns the subject DN strings of the keystore certificates, or an empty array when Knox
     * returns null or no entries. Each certificate is cast to X509Certificate.
     */
    public JSONArray listCertificates()
    {
        JSONArray certificateNames = new JSONArray();
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        List<CertificateInfo> certificateInfoList = edm.getCertificateProvisioning()
                                                       .getCertificatesFromKeystore(7);
        if (certificateInfoList != null && !certificateInfoList.isEmpty())
        {
            for (CertificateInfo certificateInfo : certificateInfoList)
            {
                X509Certificate cert = (X509Certificate) certificateInfo.getCertificate();
                ZLog.logVerbose(logTag, "Preloaded : " + certificateInfo.getSystemPreloaded() +
                                   ". Enabled : " +
                                   certificateInfo.getEnabled() +
                                   ". Name :" +
                                   cert.getSubjectX500Principal()
                                       .getName());
                certificateNames.put(cert.getSubjectX500Principal().getName());
            }
        }
        ZLog.logDebug(logTag, "Cert Results: " + certificateNames.length());
        return certificateNames;
    }

    /**
     * Instance receiver. When the platform removes the MTD package rules, it applies them again
     * for the last recorded package.
     */
    private final BroadcastReceiver rulesRemovedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ZLog.logDebug(logTag, "Received: " + intent.getAction());

            // Report again to reinstate rules
            if (rulesPackage != null)
            {
                applyPackageRules(rulesPackage);
            }
        }
    };

    /**
     * Creates the threat policy on first call. Result 0 and any code not listed below count as
     * success: the package is recorded and command 32 is registered. Listed codes throw and leave
     * rulesPackage unchanged.
     */
    private boolean applyPackageRules(String packageName)
    {
        if (threatPolicy == null)
        {
            threatPolicy = new knox.ThreatPolicy(context);
        }
        ZLog.logError(logTag, "signed app="+packageName);
        int res = threatPolicy.setPackageRules(packageName);
        switch (res)
        {
            case 0:

                ZLog.logDebug(logTag, "Initialized zMTD");
                rulesPackage = packageName;
                registerScanCallback();
                return true;

            case -100:
            case -101:
            case -104:
            case -106:
            case -107:
            case -108:
            case -1:

                ZLog.logError(logTag, "Set package rules failed reason="+ res);
                throw new RuntimeException("Set package rules failed");

            default:
                rulesPackage = packageName;
                registerScanCallback();
                return true;
        }
    }


    /**
     * True when the Knox API level is at least 29. Missing Knox classes or methods on the device
     * are caught and yield false.
     */
    private boolean isMtdSupported()
    {
        boolean mtdSupported = false;
        try
        {
            if(EnterpriseDeviceManager.getAPILevel() >= 29)
            {
                mtdSupported = true;
                ZLog.logDebug(logTag + " isKnoxMTDSupported true");
                return mtdSupported;
            }
        }
        catch (NoSuchMethodError | NoClassDefFoundError nme)
        {
            ZLog.logError(logTag, "getInstance: exception occurred=" + nme.getMessage());
        }
        catch (Exception e)
        {
            ZLog.logError(logTag, "isKnoxThreatAPIAvailable: exception occurred=" + e.getMessage());
        }
        ZLog.logDebug(logTag + " isKnoxMTDSupported false");
        return mtdSupported;
    }

    private boolean isMtdSigEnabled()
    {
        if(threatPolicy != null)
        {
            boolean enabled = threatPolicy.isMtdSigEnabled();
            ZLog.logDebug(logTag + " isKnoxMTDSigEnabled enabled:" + enabled);
            return enabled;
        }
        else
        {
            ZLog.logDebug(logTag + " isKnoxMTDSigEnabled null");
        }
        return false;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
    {
        throw (T) throwable;
    }

}
