// Stand-in for the Samsung Knox SDK's audit log policy: the log holds the policy's own events and
// is dumped gzipped to the given descriptor, followed by the DUMP_LOG_RESULT broadcast.
package com.samsung.android.knox.log;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class AuditLog {

    private static boolean enabled = false;
    private static final List<String> entries = new ArrayList<>();

    private final Context context;

    public AuditLog(Context context) {
        this.context = context;
    }

    private static synchronized void record(String entry) {
        entries.add(System.currentTimeMillis() + " " + entry);
    }

    public synchronized boolean isAuditLogEnabled() {
        return enabled;
    }

    public boolean setAuditLogRules(AuditLogRulesInfo rules) {
        record("rules set: severity=" + rules.severityRule + " kernel=" + rules.kernelLogsEnabled);
        return true;
    }

    public boolean enableAuditLog() {
        synchronized (AuditLog.class) {
            enabled = true;
        }
        record("audit log enabled");
        return true;
    }

    /**
     * Writes the entries between the given times (-1 for no bound) matching the filter.
     */
    public boolean dumpLogFile(long begin, long end, String filter, ParcelFileDescriptor descriptor) {
        StringBuilder text = new StringBuilder();
        synchronized (AuditLog.class) {
            for (String entry : entries) {
                long time = Long.parseLong(entry.substring(0, entry.indexOf(' ')));
                if ((begin < 0 || time >= begin) && (end < 0 || time <= end) && (filter == null || entry.contains(filter))) {
                    text.append(entry).append('\n');
                }
            }
        }
        try {
            // The descriptor stays open: its owner closes it.
            GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(descriptor.getFileDescriptor()));
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            out.finish();
            out.flush();
        } catch (IOException e) {
            return false;
        }
        context.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT"));
        return true;
    }
}
