// Stand-in for an unidentified SDK's type (LIBRARY-MAP.md "Other / unknown": b1.c_2), under the name its
// caller uses. DispatchRunnable kind 2 builds `new b1.c_2(14)` and passes it to the download resolver;
// no member of it is called.
package b1;

/** An R8 kind-numbered value handed to the download resolver (kind 14 there). */
public final class c_2 {
    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }
}
