/*
 * Immutable value holding a process's name, pid, importance and default-process flag for a
 * Crashlytics report, built by ProcessDetailsBuilder. equals, hashCode and toString all use the
 * same four fields, so instances with equal fields hash alike. hashCode calls
 * processName.hashCode, so the name must not be null; the builder checks this before construction.
 */
package session;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

public final class ProcessDetails extends CrashlyticsReport.Session.Event.Application.ProcessDetails {
    public final boolean defaultProcess;
    public final int importance;
    public final String processName;
    public final int pid;

    public ProcessDetails(int pid, int importance, String processName, boolean defaultProcess) {
        this.processName = processName;
        this.pid = pid;
        this.importance = importance;
        this.defaultProcess = defaultProcess;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof CrashlyticsReport.Session.Event.Application.ProcessDetails) {
            // Any CrashlyticsReport ProcessDetails other than ProcessDetails throws ClassCastException here
            // instead of returning false.
            ProcessDetails other = (ProcessDetails) obj;
            // The name is compared by content; the numbers and the flag are compared by value.
            return this.processName.equals(other.processName) && this.pid == other.pid && this.importance == other.importance && this.defaultProcess == other.defaultProcess;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes each field in with XOR and the multiplier 1000003. The flag contributes 1231 for
        // true and 1237 for false, the same values Boolean.hashCode uses.
        return ((((((this.processName.hashCode() ^ 1000003) * 1000003) ^ this.pid) * 1000003) ^ this.importance) * 1000003) ^ (this.defaultProcess ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "ProcessDetails{processName=" + this.processName + ", pid=" + this.pid + ", importance=" + this.importance + ", defaultProcess=" + this.defaultProcess + "}";
    }

}
