// Stand-in under the caller's name (eventstore.TransportBridge; LIBRARY-MAP.md: media.MappingFunction =
// R8 kind-numbered Guava base.Function lambdas of a library). No caller edited.
package media;

import com.google.common.base.Function;

/**
 * Maps one list element for Lists.transform. Kind 3 (the only one used) maps the unidentified
 * player's items to themselves, e.g. apply(item) == item.
 */
public final class MappingFunction implements Function<Object, Object> {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object input) {
        return input;
    }
}
