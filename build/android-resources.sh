#!/bin/sh
# (Adapted from ../shared/recipe.) Robolectric reads src/main/AndroidManifest.xml itself; aapt gets a copy
# without the attributes that Debian's API-29 framework resources lack.
# Unpacks the AAR dependencies (copied to target/aar by Maven): their classes go to target/classes,
# their resources are compiled by aapt together with the app's into R classes and a resource APK.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r
res="" pkgs=""
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$a" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null
  if [ -d "$d/res" ]; then
    # aapt 1 with API-29 framework resources: no <id> tag, no android:lStar
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"/>##g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
sed -e 's/ android:localeConfig="[^"]*"//; s/ android:enableOnBackInvokedCallback="[^"]*"//; s/ android:foregroundServiceType="systemExempted"//' \
  src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m -M $t/AndroidManifest.xml -A src/main/assets -S src/main/res $res --auto-add-overlay \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
