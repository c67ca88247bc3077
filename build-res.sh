#!/bin/bash
# Unpacks the AARs: their classes into target/classes, their res folders and packages for aapt,
# which makes R for the app and each library from src/main/res and the manifest, and packs the
# assets (Robolectric reads them from the packed resources).
set -e
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p target/generated-sources/r target/classes target/native target/aar-res
S="-S src/main/res"; P=""
for a in target/aar/*.aar; do
  n=$(basename $a .aar); d=target/aar-res/$n; mkdir -p $d
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes -x 'META-INF/*' 2>/dev/null
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && S="$S -S $d/res"
  pkg=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ -f $d/R.txt ] && [ -s $d/R.txt ] && P="$P:$pkg"
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -A src/main/assets $S ${P:+--extra-packages ${P#:}} -I $FRAMEWORK -F target/resources.ap_
