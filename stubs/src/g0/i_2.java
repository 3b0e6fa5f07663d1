// Stand-in under the caller's name (SharedFactory.t builds it; LIBRARY-MAP.md: g0.i_2 = Play services
// DynamiteModule internals, the selection result). No caller edited.
package g0;

/** a local version, b remote version, c the choice: -1 local, 1 remote, 0 none. */
public final class i_2 {
    public int a;
    public int b;
    public int c;
}
