package helpers;

import android.os.Debug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A memory sample of the running process in KiB, e.g. {"java_max_kb":262144,"java_used_kb":48213,
 * "native_heap_kb":30512,"pss_kb":…}.
 */
public final class DiagnosticsHelper {
    private DiagnosticsHelper() {}

    public static JSONObject captureMemoryInfo() throws JSONException {
        Runtime runtime = Runtime.getRuntime();
        JSONObject info = new JSONObject()
                .put("java_max_kb", runtime.maxMemory() / 1024L)
                .put("java_total_kb", runtime.totalMemory() / 1024L)
                .put("java_used_kb", (runtime.totalMemory() - runtime.freeMemory()) / 1024L)
                .put("native_heap_kb", Debug.getNativeHeapAllocatedSize() / 1024L);
        Debug.MemoryInfo memory = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memory);
        return info.put("pss_kb", memory.getTotalPss());
    }
}
