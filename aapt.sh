#!/usr/bin/env bash
# Unpacks the androidx aars that Maven copied to target/aars, then makes R and the resource apk
# for the app and those libraries in one aapt run, and points Robolectric at that apk.
set -eu
t=target
rm -rf $t/aar $t/aar-classes $t/generated-sources/r
mkdir -p $t/aar-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$OLDPWD/$aar")
  (cd $t/aar-classes && jar xf "$OLDPWD/$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/app.ap_ \
  -I /usr/share/android-framework-res/framework-res.apk
echo "android_resource_apk=$PWD/$t/app.ap_" > $t/aar-classes/com/android/tools/test_config.properties
