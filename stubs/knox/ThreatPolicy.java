// Stand-in for the Samsung Knox threat-defence policy: package rules are kept in memory, and
// /proc is read from this machine.
package knox;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ThreatPolicy {

    /** Rules applied; the package is known to the device. */
    public static final int RULES_SET = 0;
    /** The package is not installed. */
    public static final int ERROR_PACKAGE_NOT_FOUND = -100;

    private final Context context;
    private String rulesPackage;

    public ThreatPolicy(Context context) {
        this.context = context;
    }

    public int setPackageRules(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return ERROR_PACKAGE_NOT_FOUND;
        }
        rulesPackage = packageName;
        return RULES_SET;
    }

    /**
     * Signature checking is on once rules are set for a package.
     */
    public boolean isMtdSigEnabled() {
        return rulesPackage != null;
    }

    public String readProcFile(String path) {
        return read(new File("/proc", path));
    }

    public String readProcPidFile(String path, int pid) {
        return read(new File("/proc/" + pid, path));
    }

    /**
     * The ids of the processes whose command is the package (or, on this machine, a program of
     * that name).
     */
    public List<Integer> getProcessIds(String packageName) {
        List<Integer> ids = new ArrayList<>();
        File[] entries = new File("/proc").listFiles();
        if (entries == null) {
            return ids;
        }
        for (File entry : entries) {
            if (!entry.getName().matches("\\d+")) {
                continue;
            }
            String command = read(new File(entry, "cmdline"));
            int end = command.indexOf('\0');
            String program = end < 0 ? command : command.substring(0, end);
            if (program.equals(packageName) || program.endsWith("/" + packageName)) {
                ids.add(Integer.parseInt(entry.getName()));
            }
        }
        return ids;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
