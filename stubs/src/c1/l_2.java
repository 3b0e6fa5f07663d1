// Stand-in for an unidentified SDK's interface (not served), under the name its caller uses: only the
// member the app calls. SharedFactory implements it as the identity, e.g. f(1500) returns 1500.
package c1;

/** Maps one long value (a time or position) to another. */
public interface l_2 {
    long f(long value);
}
