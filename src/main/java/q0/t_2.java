package q0;

/** The live-TV identity: {@code b} the installation token, {@code c} the device id. */
public final class t_2 {
    public final String b;
    public final String c;

    /**
     * Both values are stored as given, and neither is checked for null.
     */
    public t_2(String b, String c) {
        this.b = b;
        this.c = c;
    }
}
