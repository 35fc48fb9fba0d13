#!/bin/sh
# Unpacks the support library's AARs and makes R for the app and each library package with aapt.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
LIB_RES=""
PKGS=""
for f in $T/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  dir=$T/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$f" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    LIB_RES="$LIB_RES -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    PKGS="${PKGS:+$PKGS:}$pkg"
  fi
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $LIB_RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$PKGS" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=net.mivorio.dev715649.app1003173
PROPS
