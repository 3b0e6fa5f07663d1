package app.control;

/**
 * A predicate that tests a single string.
 */
public interface StringFilter {
    boolean accepts(String str);
}
