// Stand-in under the caller's name (SharedFactory implements it with l/n; package j7 is PostHog per
// LIBRARY-MAP.md, here the SDK's logger interface). No caller edited.
package j7;

/** Receives the SDK's log messages: l for debug output, n for warnings. */
public interface i0_2 {
    void l(String message);

    void n(String message);
}
