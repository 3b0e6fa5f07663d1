// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** The interpreter's commands; F0 lists them by command id. */
public enum w {
    ADD, AND, APPLY, ASSIGN, BLOCK, BREAK, CONST, CONTINUE, DIVIDE, EQUALS, FN, GET, GET_PROPERTY,
    IF, LESS_THAN, MULTIPLY, NEGATE, NOT, OR, RETURN, SET_PROPERTY, SUBTRACT, TYPEOF, VAR, WHILE;

    public static final w[] F0 = values();
}
