// Stand-in for the Samsung Knox threat-defence policy: it needs the Knox licence, which the licence
// server's stand-in never grants, so it is refused from its creation on.
package knox;

import android.content.Context;

import java.util.List;

public class ThreatPolicy {

    public ThreatPolicy(Context context) {
        throw KnoxLicenseManager.refusal();
    }

    public int setPackageRules(String packageName) {
        throw KnoxLicenseManager.refusal();
    }

    public boolean isMtdSigEnabled() {
        throw KnoxLicenseManager.refusal();
    }

    public String readProcFile(String path) {
        throw KnoxLicenseManager.refusal();
    }

    public String readProcPidFile(String path, int pid) {
        throw KnoxLicenseManager.refusal();
    }

    public List<Integer> getProcessIds(String packageName) {
        throw KnoxLicenseManager.refusal();
    }
}
