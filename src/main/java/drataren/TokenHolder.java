/*
 * Immutable wrapper for one string token, fixed at construction.
 */
package drataren;

public final class TokenHolder {
    public final String token;

    public TokenHolder(String t) { this.token = t; }
}
