#!/bin/bash
# Stands in for the Android Gradle plugin: jetify + unpack AARs, merge manifests, compile resources
# with aapt v1, generate R classes, and tell Robolectric where the resource apk is.
# Run from the project dir by maven-antrun-plugin, which sets TOOLS_CP (jetifier + manifest-merger) and APP_PACKAGE.
set -euo pipefail
T=target; FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf $T/aar-jetified $T/aar-x $T/generated-sources/r $T/aapt $T/classes
mkdir -p $T/aar-jetified $T/aar-x $T/generated-sources/r $T/aapt $T/classes $T/test-classes/com/android/tools

# 1. jetify every AAR (maven-dependency-plugin copied them to target/aar/<scope>/): android.support.* -> androidx.*
pairs=()
for f in $T/aar/*/*.aar; do
  s=$(basename $(dirname $f)); mkdir -p $T/aar-jetified/$s; pairs+=("$f" "$T/aar-jetified/$s/$(basename $f)")
done
java -cp "$TOOLS_CP" build/Jetify.java "${pairs[@]}"

# 2. unpack; classes.jar (+ libs/*.jar) go to target/classes (test-scope AARs: target/test-classes)
res=(); pkgs=(); mans=()
for f in $T/aar-jetified/*/*.aar; do
  s=$(basename $(dirname $f)); d=$T/aar-x/$(basename $f .aar); unzip -qo $f -d $d
  out=$T/classes; if [ "$s" = test ]; then out=$T/test-classes; fi
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi; done
  if [ "$s" = test ]; then continue; fi
  if [ -d $d/res ]; then res+=(-S $d/res); fi
  mans+=($d/AndroidManifest.xml)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
rm -f $T/classes/module-info.class $T/test-classes/module-info.class
# aapt v1 does not know the <id name=".."/> shorthand that newer AARs use; API 29 has no android:lStar
# (androidx.core >= 1.7): declare a local attr android_lStar instead, which keeps R.styleable.ColorStateListItem_android_lStar
find $T/aar-x -path '*/res/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +

# 3. merged manifest (providers, services ... from the AARs) for Robolectric
java -cp "$TOOLS_CP" build/MergeManifest.java $T/aapt/AndroidManifest.xml src/main/AndroidManifest.xml "${mans[@]}"

# 4. resources: app res first (first -S wins), then the stand-ins' (stubs/), then every library; R for the app and for each library package
if [ -d stubs/src/main/res ]; then res=(-S stubs/src/main/res "${res[@]}"); fi
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PACKAGE" | paste -sd:)
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FW" -J $T/generated-sources/r -F $T/aapt/resources.ap_ --extra-packages "$extra"

# 5. Robolectric reads this from the test class path (what Gradle's includeAndroidResources writes)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$T/aapt/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=$APP_PACKAGE
P
