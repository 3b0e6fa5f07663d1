package session;

import encoding.EncoderOutput;
import encoding.FieldKey;
import encoding.ValueEncoder;

import java.io.IOException;

/**
 * Writes the identifier string under the "identifier" key. The value must be an IdentifierInfo.
 */
public final class IdentifierEncoder implements ValueEncoder {
    public static final IdentifierEncoder INSTANCE = new IdentifierEncoder();
    public static final FieldKey identifierKey = FieldKey.of("identifier");

    @Override
    public final void encode(Object value, Object output) throws IOException {
        IdentifierBase identifierBase = (IdentifierBase) value;
        EncoderOutput context = (EncoderOutput) output;
        String identifier = ((IdentifierInfo) identifierBase).identifier;
        context.addObject(identifierKey, identifier);
    }
}
