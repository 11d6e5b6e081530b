#!/usr/bin/env bash
# Unpacks the AARs onto the class paths, makes R and the resource apk with Debian's aapt, and points
# Robolectric at them. Run by Maven in generate-sources, from the project's root.
set -euo pipefail
t=target
if [ -f $t/resources.ap_ ] && [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res -newer $t/resources.ap_ 2>/dev/null)" ]; then exit 0; fi
rm -rf $t/aar/x $t/gen
mkdir -p $t/aar/x $t/gen $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/all/*.aar; do
  n=$(basename "$aar" .aar) d=$t/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  dest=$t/test-classes
  [ -f $t/aar/main/$n.aar ] && dest=$t/classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $dest; fi
  done
  [ $dest = $t/classes ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # Debian's aapt (v1) reads neither <id name=".."/> nor API 31's android:lStar.
    { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | xargs -r sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g; s/ android:lStar="[^"]*"//g; /<attr name="android:lStar"\s*\/>/d'
    res+=(-S "$d/res")
  fi
done
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${app_res[@]}" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -m -J $t/gen -F $t/resources.ap_
# androidx.core reads the lStar index under its android: name too.
sed -i -E 's/(public static final int ColorStateListItem_lStar=([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\2;/' \
  $t/gen/androidx/core/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" \
  > $t/test-classes/com/android/tools/test_config.properties
