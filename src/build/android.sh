#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. unpacks the support AARs that maven-dependency-plugin copied to target/aar: their classes.jar and
#     libs/*.jar go into target/classes (as an APK merges them), androidx.test's monitor into target/test-classes;
#  2. Debian's aapt makes R (app, framework, appcompat) from src/main/res plus appcompat's res/, and packs the
#     resources and assets for Robolectric, which finds them through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/generated-test-resources/com/android/tools
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d $t/aar/$name ] && [ $t/aar/$name -nt "$aar" ] && continue
  rm -rf $t/aar/$name && mkdir -p $t/aar/$name && (cd $t/aar/$name && jar xf ../$name.aar)
  dest=$t/classes; [ "$name" = monitor ] && dest=$t/test-classes
  for j in $t/aar/$name/classes.jar $t/aar/$name/libs/*.jar; do
    [ -f "$j" ] && (cd $dest && jar xf "$OLDPWD/$j" && rm -rf META-INF)
  done
done
apk=$PWD/$t/generated-test-resources/resources.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S $t/aar/appcompat-v7/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.talsarel.framework:android.support.v7.appcompat \
  -J $t/generated-sources/r -F "$apk"
# The tree holds its own Manifest.java (the permission constants): keep that one.
find $t/generated-sources/r -name Manifest.java -delete
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.talsarel.BedAndBreakfast\n' \
  "$apk" "$PWD/src/main/AndroidManifest.xml" > $t/generated-test-resources/com/android/tools/test_config.properties
