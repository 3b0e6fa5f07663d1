// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

import java.util.ArrayList;
import java.util.List;

/**
 * A rules-program entity as read from the config: x() its 1-based type code (2 string, 3 number,
 * 4 boolean, 5 function with p() children and q() id), then has/get pairs r()/s(), v()/w(),
 * t()/u().
 */
public final class y3_2 {
    private final int type;
    private final String string;
    private final Double number;
    private final Boolean bool;
    private final String id;
    private final List<y3_2> children;

    public y3_2(int type, String string, Double number, Boolean bool, String id, List<y3_2> children) {
        this.type = type;
        this.string = string;
        this.number = number;
        this.bool = bool;
        this.id = id;
        this.children = children == null ? new ArrayList<>() : new ArrayList<>(children);
    }

    public int x() { return type; }
    public boolean r() { return string != null; }
    public String s() { return string == null ? "" : string; }
    public boolean v() { return number != null; }
    public double w() { return number == null ? 0.0 : number; }
    public boolean t() { return bool != null; }
    public boolean u() { return bool != null && bool; }
    public List<y3_2> p() { return children; }
    public String q() { return id == null ? "" : id; }
}
