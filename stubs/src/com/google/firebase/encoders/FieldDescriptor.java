// Stand-in for Firebase encoders (not served): only the members the app calls.
package com.google.firebase.encoders;

/** The name of one encoded field, e.g. FieldDescriptor.of("platform"). Equal by name. */
public final class FieldDescriptor {
    private final String name;

    private FieldDescriptor(String name) {
        this.name = name;
    }

    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldDescriptor && ((FieldDescriptor) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "FieldDescriptor{name=" + name + "}";
    }
}
