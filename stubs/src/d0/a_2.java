// Stand-in for an unidentified SDK's type (not served), under the name its caller uses. The app only
// stores it (app.catalog.LabeledItem.source) and calls no member of it.
package d0;

/** An opaque source value paired with a key by LabeledItem. */
public class a_2 {
}
