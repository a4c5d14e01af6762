#!/bin/bash
# Run by Maven (generate-sources). Unpacks the AARs in target/aar: their classes go to target/classes,
# their res to the link. Debian's aapt links the app's, Capacitor's and the AARs' resources into
# target/app.apk for Robolectric and writes R for Capacitor and each AAR package into target/r
# (the app's R is src/main/java/.../R.java, its ids pinned by res/values/public.xml).
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/r target/assets
mkdir -p target/aar-x target/classes target/r target/test-classes/com/android/tools
cp -r src/main/assets target/assets
cp -r $cap/assets/. target/assets
res=(-S src/main/res -S $cap/res) pkgs=
for aar in target/aar/*.aar; do
  d=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.apk \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
echo "android_resource_apk=$PWD/target/app.apk" > target/test-classes/com/android/tools/test_config.properties
