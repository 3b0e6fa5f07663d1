/*
 * Firebase encoder for the rollouts state of a Crashlytics session event. It hands the state's
 * rollout assignment list to the encoder context as one field, through a single shared instance.
 */
package session;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;
import java.util.List;

/**
 * Writes the assignments list as a single "assignments" field. The value must be an
 * RolloutsState, otherwise the cast throws ClassCastException.
 */
public final class AssignmentsEncoder implements ObjectEncoder<Object> {
    public static final AssignmentsEncoder INSTANCE = new AssignmentsEncoder();
    /**
     * Built once at class load and reused, since the descriptor only names the output field.
     */
    public static final FieldDescriptor assignmentsKey = FieldDescriptor.of("assignments");

    @Override
    public final void encode(Object value, ObjectEncoderContext output) throws IOException {
        CrashlyticsReport.Session.Event.RolloutsState assignments = (CrashlyticsReport.Session.Event.RolloutsState) value;
        // This cast changes nothing, because output already has this type.
        ObjectEncoderContext context = (ObjectEncoderContext) output;
        List list = assignments.getRolloutAssignments();
        context.add(assignmentsKey, list);
    }
}
