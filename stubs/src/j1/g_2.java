// Stand-in for an unidentified SDK's interface (not served; the Play services measurement flag reader,
// by its caller), under the name its caller uses: only the member the app calls. SharedFactory's kinds
// 21 to 29 return one measurement flag or config value each.
package j1;

/** Supplies one value, read when asked. */
public interface g_2 {
    Object a();
}
