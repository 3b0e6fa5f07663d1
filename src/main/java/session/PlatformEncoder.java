package session;

import encoding.EncoderOutput;
import encoding.FieldKey;
import encoding.ValueEncoder;

import java.io.IOException;

/**
 * Writes platform, version, buildVersion and jailbroken in that order under fixed keys. The value
 * must be a PlatformInfo.
 */
public final class PlatformEncoder implements ValueEncoder {
    public static final PlatformEncoder INSTANCE = new PlatformEncoder();
    public static final FieldKey platformKey = FieldKey.of("platform");
    public static final FieldKey versionKey = FieldKey.of("version");
    public static final FieldKey buildVersionKey = FieldKey.of("buildVersion");
    public static final FieldKey jailbrokenKey = FieldKey.of("jailbroken");

    @Override
    public final void encode(Object value, Object output) throws IOException {
        PlatformInfoBase platformInfoBase = (PlatformInfoBase) value;
        EncoderOutput context = (EncoderOutput) output;
        PlatformInfo platformInfo = (PlatformInfo) platformInfoBase;
        int platform = platformInfo.platform;
        context.addInt(platformKey, platform);
        context.addObject(versionKey, platformInfo.version);
        context.addObject(buildVersionKey, platformInfo.buildVersion);
        context.addBoolean(jailbrokenKey, platformInfo.jailbroken);
    }
}
