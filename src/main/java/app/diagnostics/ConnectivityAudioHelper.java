/*
 * Collects small platform wrappers: network state snapshots as JSON, conversion of IconCompat to
 * the platform Icon, audio output device checks and routing, app-ops lookups, and notification
 * builder helpers. getActiveNetworkState finds the active network and hands it to networkToJson.
 * networkToJson also serves callers that already hold a Network, its capabilities and a blocked
 * flag. Most other methods are independent one-call wrappers around a system service or builder,
 * with Build.VERSION.SDK_INT checks where the platform API differs by level.
 */
package app.diagnostics;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Icon;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import androidx.media3.common.audio.AudioManagerCompat;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

import app.bridge.MultiTypeHolder;
import device.TvUtils;



import com.google.common.collect.ImmutableSet;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import java.lang.reflect.InvocationTargetException;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConnectivityAudioHelper {

    /**
     * Returns {"outcome":"unavailable"} when there is no connectivity service. Otherwise it
     * returns availability and capability keys plus "source" and "metered".
     */
    public static JSONObject getActiveNetworkState(Context context) throws JSONException {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return new JSONObject().put("outcome", "unavailable");
        }

        JSONObject state;
        // From API 23 a null active network yields "available" false and "capabilities_known"
        // false, with no capability keys.
        if (Build.VERSION.SDK_INT >= 23) {
            Network activeNetwork = manager.getActiveNetwork();
            NetworkCapabilities capabilities =
                    activeNetwork == null ? null : manager.getNetworkCapabilities(activeNetwork);
            state = networkToJson(activeNetwork, capabilities, null);
        } else {
            // Before API 23 there is no capabilities object, so the supported and known flags are
            // written as false directly. The legacy type is added only when network info exists.
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            state = new JSONObject()
                    .put("available", networkInfo != null && networkInfo.isConnected())
                    .put("validated_supported", false)
                    .put("blocked_supported", false)
                    .put("blocked_known", false);
            if (networkInfo != null) {
                state.put("legacy_network_type", networkInfo.getType());
            }
        }
        // JSONObject.put replaces an existing key, so the final "metered" always comes from
        // isActiveNetworkMetered. It overrides the value networkToJson derived from capabilities.
        return state.put("source", "active_network_sample")
                .put("metered", manager.isActiveNetworkMetered());
    }

    /**
     * blocked is three-state: null means unknown, which sets "blocked_known" false and leaves out
     * "blocked". The "_supported" flags reflect the running SDK, not whether values were supplied.
     */
    public static JSONObject networkToJson(Network network, NetworkCapabilities capabilities, Boolean blocked)
            throws JSONException {
        JSONObject output = new JSONObject()
                .put("available", network != null)
                .put("validated_supported", Build.VERSION.SDK_INT >= 23)
                .put("blocked_supported", Build.VERSION.SDK_INT >= 29)
                .put("blocked_known", blocked != null)
                .put("capabilities_known", capabilities != null);
        if (network != null) {
            // Only purely numeric network handles are reported as a route id.
            String networkId = network.toString();
            // A handle string of 1 to 20 digits, such as "100", becomes route_id "100". Any other
            // text, or 21 or more digits, is left out.
            if (networkId.matches("[0-9]{1,20}")) {
                output.put("route_id", networkId);
            }
        }
        if (blocked != null) {
            output.put("blocked", blocked.booleanValue());
        }
        if (capabilities != null) {
            // "metered" is derived as the absence of NOT_METERED.
            output.put("internet_capability", capabilities.hasCapability(
                          NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    .put("metered", !capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
            if (Build.VERSION.SDK_INT >= 23) {
                output.put("validated", capabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                        .put("captive_portal", capabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
            }
            if (Build.VERSION.SDK_INT >= 28) {
                // "suspended" is derived as the absence of NOT_SUSPENDED, and only on API 28 and
                // up.
                output.put("suspended", !capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED));
            }
            JSONArray transports = new JSONArray();
            // This array is parallel to transportNames, and its order sets the output order. A
            // network with WIFI and VPN transports gives ["wifi","vpn"]. The array can be empty.
            int[] transportIds = {
                NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_BLUETOOTH,
                NetworkCapabilities.TRANSPORT_ETHERNET,
                NetworkCapabilities.TRANSPORT_VPN
            };
            String[] transportNames =
                    {"cellular", "wifi", "bluetooth", "ethernet", "vpn"};
            for (int index = 0; index < transportIds.length; index++) {
                if (capabilities.hasTransport(transportIds[index])) {
                    transports.put(transportNames[index]);
                }
            }
            output.put("transports", transports);
        }
        return output;
    }

    public static long getOutputLatencyNs(AudioTrack audioTrack, Object outputConfig) {
        throw new UnsupportedOperationException("library internal: DefaultAudioSink.Configuration is not public in Media3 1.8.0");
    }

    /**
     * getSystemService(Class) returns null when the platform has no such service; the result is
     * returned as Object for the caller to cast.
     */
    public static Object getAppOpsService(Context context) {
        return context.getSystemService(AppOpsManager.class);
    }

    public static Object getMediaRouterService(Context context) {
        return context.getSystemService(MediaRouter.class);
    }

    /**
     * Returns the registry name string of the MediaRouter service rather than the service itself.
     */
    public static String getMediaRouterServiceName(Context context) {
        return context.getSystemServiceName(MediaRouter.class);
    }

    /**
     * Converts by IconCompat type code. -1 returns toIcon() at once, skipping the tint step. The
     * other codes build a bitmap, resource, content-URI or adaptive icon. An unlisted code throws
     * IllegalArgumentException.
     */
    public static Icon toPlatformIcon(IconCompat iconCompat) {
        Icon icon;
        switch (iconCompat.mType) {
            case -1:
                return iconCompat.toIcon();
            case 1:
                icon = Icon.createWithBitmap(iconCompat.getBitmap());
                break;
            case 2:
                String resPackage;
                if (iconCompat.mType == -1 && Build.VERSION.SDK_INT >= 23) {
                    Object platformIcon = iconCompat.toIcon();
                    if (Build.VERSION.SDK_INT >= 28) {
                        resPackage = ((Icon) platformIcon).getResPackage();
                    } else {
                        try {
                            resPackage = (String) platformIcon.getClass()
                                    .getMethod("getResPackage", null).invoke(platformIcon, null);
                        } catch (IllegalAccessException e) {
                            Log.e("IconCompat", "Unable to get icon package", e);
                            resPackage = null;
                        } catch (InvocationTargetException e) {
                            Log.e("IconCompat", "Unable to get icon package", e);
                            resPackage = null;
                        } catch (NoSuchMethodException e) {
                            Log.e("IconCompat", "Unable to get icon package", e);
                            resPackage = null;
                        }
                    }
                } else if (iconCompat.mType == 2) {
                    // The resource package is mString1 when it is non-empty, otherwise
                    // getResPackage().
                    resPackage =
                            TextUtils.isEmpty(iconCompat.mString1)
                                    ? iconCompat.getResPackage()
                                    : iconCompat.mString1;
                } else {
                    throw new IllegalStateException("called getResPackage() on " + iconCompat);
                }
                // The resource id comes from mInt1.
                icon = Icon.createWithResource(resPackage, iconCompat.mInt1);
                break;
            case 3:
                throw new UnsupportedOperationException("library internal: IconCompat.mObj1 is not public in androidx.core");
            case 4:
                icon = Icon.createWithContentUri(iconCompat.getUri());
                break;
            case 5:
                if (Build.VERSION.SDK_INT >= 26) {
                    icon = Icon.createWithAdaptiveBitmap(iconCompat.getBitmap());
                    break;
                }

                // Older platforms: draw the bitmap masked to a centered circle.
                Bitmap sourceBitmap = iconCompat.getBitmap();
                // Example: a 108x72 bitmap has a short side of 72, so the output is 48x48. dx =
                // -(108-48)/2 = -30 and dy = -(72-48)/2 = -12. The circle is drawn with radius
                // 0.9166667 * 24 = 22.
                int shortside =
                        (int) (Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight())
                                * 0.6666667F);
                Bitmap destBitmap = Bitmap.createBitmap(shortside, shortside,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(destBitmap);
                Paint paint = new Paint(3);
                float radius = shortside * 0.5f;
                paint.setColor(-16777216);
                BitmapShader bitmapShader = new BitmapShader(sourceBitmap,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix matrix = new Matrix();
                // The translation moves the center of the source under the center of the output;
                // CLAMP extends edge pixels where the source does not reach.
                float dx = -(sourceBitmap.getWidth() - shortside) / 2.0f;
                float dy = -(sourceBitmap.getHeight() - shortside) / 2.0f;
                matrix.setTranslate(dx, dy);
                bitmapShader.setLocalMatrix(matrix);
                paint.setShader(bitmapShader);
                canvas.drawCircle(radius, radius, 0.9166667F * radius, paint);
                // Detaches the canvas from the output bitmap before that bitmap is wrapped in an
                // Icon.
                canvas.setBitmap(null);
                icon = Icon.createWithBitmap(destBitmap);
                break;
            case 6:
                // From API 30 the URI is handed to TvUtils; older levels throw because the URI
                // cannot be resolved without a Context.
                if (Build.VERSION.SDK_INT >= 30) {
                    icon = TvUtils.adaptiveIconFromUri(iconCompat.getUri());
                    break;
                } else {
                    throw new IllegalArgumentException(
                            "Context is required to resolve the file uri of the icon: "
                                    + iconCompat.getUri());
                }
            default:
                throw new IllegalArgumentException("Unknown type");
        }
        // A tint list is applied only when one is set.
        ColorStateList iconTint = iconCompat.mTintList;
        if (iconTint != null) {
            icon.setTintList(iconTint);
        }
        // SRC_IN is the default tint mode, and the mode is only set when it differs from that
        // default.
        throw new UnsupportedOperationException("library internal: IconCompat.mTintMode is not public in androidx.core");
    }

    /**
     * Unregistering needs the same callback instance that was passed here.
     */
    public static void registerDeviceCallback(
            Context context, AudioDeviceCallback callback, Handler handler) {
        AudioManagerCompat.getAudioManager(context).registerAudioDeviceCallback(callback, handler);
    }

    public static void unregisterDeviceCallback(Context context, AudioDeviceCallback callback) {
        AudioManagerCompat.getAudioManager(context).unregisterAudioDeviceCallback(callback);
    }

    /**
     * The platform call returns an app-op mode code instead of throwing SecurityException when the
     * op is denied.
     */
    public static int noteProxyOpNoThrow(
            AppOpsManager appOpsManager, String op, String proxiedPackageName) {
        return appOpsManager.noteProxyOpNoThrow(op, proxiedPackageName);
    }

    /**
     * Returns null when the permission has no associated app op.
     */
    public static String toAppOpName(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    /**
     * With a null holder, every output device is checked; otherwise only holder.target is, cast to
     * AudioDeviceInfo. Returns true at the first device whose type is in the set; an empty device
     * list gives false.
     */
    public static boolean hasMatchingOutputDevice(AudioManager audioManager, MultiTypeHolder holder) {
        AudioDeviceInfo[] deviceArray =
                holder == null
                        ? audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                        : new AudioDeviceInfo[] {(AudioDeviceInfo) holder.target};
        // The accepted type codes grow with SDK level: two on every level, two more from 31 and
        // one more from 33.
        ImmutableSet.Builder typeBuilder = ImmutableSet.builderWithExpectedSize(4);
        typeBuilder.add(new Integer[] {8, 7});
        if (Build.VERSION.SDK_INT >= 31) {
            typeBuilder.add(new Integer[] {26, 27});
        }
        if (Build.VERSION.SDK_INT >= 33) {
            typeBuilder.add(30);
        }
        ImmutableSet acceptableTypes = typeBuilder.build();
        for (AudioDeviceInfo output : deviceArray) {
            if (acceptableTypes.contains(output.getType())) {
                return true;
            }
        }
        return false;
    }

    public static void applyPreferredDevice(AudioTrack audioTrack, MultiTypeHolder holder) {
        // A null holder passes null, which clears the preferred device and returns the track to
        // default routing.
        audioTrack.setPreferredDevice(holder == null ? null : (AudioDeviceInfo) holder.target);
    }

    public static void onPreferredDeviceChanged(DefaultAudioSink playerState, Object deviceObject) {
        // A non-AudioDeviceInfo argument fails here with ClassCastException; null passes through.
        AudioDeviceInfo device = (AudioDeviceInfo) deviceObject;
        // The sink's device fields are private; its public setter caches the device, tells the
        // listener and applies it to an existing track.
        playerState.setPreferredDevice(device);
    }

    public static void clearLargeIcon(Notification.Builder builder) {
        // The cast selects the Icon overload of setLargeIcon, since a bare null would be ambiguous
        // with the Bitmap overload.
        builder.setLargeIcon((Icon) null);
    }

    /**
     * This Icon-based constructor exists only from API 23.
     */
    public static Notification.Action.Builder createActionBuilder(
            Icon icon, CharSequence title, PendingIntent pendingIntent) {
        return new Notification.Action.Builder(icon, title, pendingIntent);
    }
}
