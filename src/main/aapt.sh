#!/usr/bin/env bash
# Run by Maven in target/: opens every AAR that the build copied to aars/, puts its classes on the
# class path (target/classes), makes R with Debian's aapt from the app's and the AARs' resources,
# writes BuildConfig and tells Robolectric where the resource package is.
set -e
mkdir -p classes gen/com/welnorel/gunmilan test-classes/com/android/tools
res=; pkgs=
for aar in aars/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; mkdir "$dir"; (cd "$dir"; jar xf "../${aar#aars/}")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd classes; jar xf "../$jar"); fi
  done
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
  if [ -s "$dir/R.txt" ]; then pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"); fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -J gen -F app.apk
echo 'package com.welnorel.gunmilan; public final class BuildConfig { public static final boolean DEBUG = true; }' \
  > gen/com/welnorel/gunmilan/BuildConfig.java
echo "android_resource_apk=$PWD/app.apk" > test-classes/com/android/tools/test_config.properties
