// Stand-in for an unidentified SDK's type (LIBRARY-MAP.md "Other / unknown": app.reflect.Descriptor),
// under the name its caller uses. app.control.SupportUtils declares bindTo(Descriptor, SharedFactory)
// and calls no member of it.
package app.reflect;

/** An opaque descriptor a library branch binds to. */
public interface Descriptor {
}
