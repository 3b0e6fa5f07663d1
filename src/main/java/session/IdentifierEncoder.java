/*
 * Firebase encoder that turns a Crashlytics session user into a single field holding its
 * identifier, through one shared instance and a fixed descriptor.
 */
package session;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/**
 * Writes the identifier string under the "identifier" key. The value must be a Session.User.
 */
public final class IdentifierEncoder implements ObjectEncoder<Object> {
    /**
     * Holds no per-call state, so one instance serves every encode call.
     */
    public static final IdentifierEncoder INSTANCE = new IdentifierEncoder();
    public static final FieldDescriptor identifierKey = FieldDescriptor.of("identifier");

    @Override
    public final void encode(Object value, ObjectEncoderContext output) throws IOException {
        CrashlyticsReport.Session.User identifierBase = (CrashlyticsReport.Session.User) value;
        ObjectEncoderContext context = (ObjectEncoderContext) output;
        String identifier = identifierBase.getIdentifier();
        context.add(identifierKey, identifier);
    }
}
