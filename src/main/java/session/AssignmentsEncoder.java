package session;

import encoding.EncoderOutput;
import encoding.FieldKey;
import encoding.ValueEncoder;

import java.io.IOException;
import java.util.List;

/**
 * Writes the assignments list as a single "assignments" field. The value must be an
 * AssignmentsData, otherwise the casts throw ClassCastException.
 */
public final class AssignmentsEncoder implements ValueEncoder {
    public static final AssignmentsEncoder INSTANCE = new AssignmentsEncoder();
    public static final FieldKey assignmentsKey = FieldKey.of("assignments");

    @Override
    public final void encode(Object value, Object output) throws IOException {
        Assignments assignments = (Assignments) value;
        EncoderOutput context = (EncoderOutput) output;
        List list = ((AssignmentsData) assignments).assignments;
        context.addObject(assignmentsKey, list);
    }
}
