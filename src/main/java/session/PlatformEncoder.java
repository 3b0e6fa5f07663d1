/*
 * Firebase encoder for a Crashlytics session's operating system data, writing four fields to the
 * encoder context in one pass. The platform goes through the int overload of add and the
 * jailbroken flag through the boolean overload. The two version values are passed as their getters
 * return them.
 */
package session;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/**
 * Writes platform, version, buildVersion and jailbroken in that order under fixed keys. The value
 * must be a Session.OperatingSystem.
 */
public final class PlatformEncoder implements ObjectEncoder<Object> {
    public static final PlatformEncoder INSTANCE = new PlatformEncoder();
    /**
     * Descriptors are built once at class load and shared by every encode call.
     */
    public static final FieldDescriptor platformKey = FieldDescriptor.of("platform");
    public static final FieldDescriptor versionKey = FieldDescriptor.of("version");
    public static final FieldDescriptor buildVersionKey = FieldDescriptor.of("buildVersion");
    public static final FieldDescriptor jailbrokenKey = FieldDescriptor.of("jailbroken");

    @Override
    public final void encode(Object value, ObjectEncoderContext output) throws IOException {
        CrashlyticsReport.Session.OperatingSystem platformInfo = (CrashlyticsReport.Session.OperatingSystem) value;
        ObjectEncoderContext context = (ObjectEncoderContext) output;
        int platform = platformInfo.getPlatform();
        context.add(platformKey, platform);
        context.add(versionKey, platformInfo.getVersion());
        context.add(buildVersionKey, platformInfo.getBuildVersion());
        context.add(jailbrokenKey, platformInfo.isJailbroken());
    }
}
