#!/bin/sh
# Unpack the AARs Maven resolved, put their classes on the class path, compile all resources with aapt (v1), compile R.
set -e
T=target
rm -rf $T/aar $T/gen $T/fx && mkdir -p $T/aar $T/gen $T/fx/res/values $T/classes $T/test-classes/com/android/tools
for a in $(grep -o '/[^=]*\.aar$' $T/deps.properties); do
  d=$T/aar/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $T/classes; fi; done
done
# aapt2-only syntax in AAR res that aapt v1 rejects: <id name=>, format= on android: attrs, forward @id/ refs
sed -i -e 's/<id name=/<item type="id" name=/' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
  -e 's/"@id\//"@+id\//g' $T/aar/*/res/*/*.xml
# androidx.core >= 1.7 uses android:attr/lStar (API 31, id 0x01010647), absent from API-29 framework-res: add it
echo '<manifest package="android"/>' > $T/fx/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/fx/res/values/public.xml
aapt package -f -x -M $T/fx/AndroidManifest.xml -S $T/fx/res -F $T/fx.apk
PKGS=$(for d in $T/aar/*; do [ -s $d/R.txt ] && sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml; done | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -I $T/fx.apk -S src/main/res $(for r in $T/aar/*/res; do echo -S $r; done) --extra-packages $PKGS -J $T/gen \
  -F $T/resources.ap_ 2>$T/aapt.log || { cat $T/aapt.log; exit 1; }
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$T/resources.ap_" com.solnerix.wordmasterpro > $T/test-classes/com/android/tools/test_config.properties
