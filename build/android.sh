#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): puts the Android libraries that Maven copied to target/deps and
# target/test-deps on the class path, and makes R and the resource APK that Robolectric loads with Debian's aapt.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/deps/*.aar $t/test-deps/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  [[ $aar == $t/test-deps/* ]] && out=$t/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  [[ $aar == $t/test-deps/* ]] && continue
  if [ -d "$d/res" ]; then
    # The API 29 framework lacks android:lStar, and this aapt reads ids only in their long form.
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for jar in $t/deps/*.jar; do unzip -qo "$jar" -d $t/classes; done
rm -f $t/classes/module-info.class
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/app.ap_
# androidx.core reads the index of the dropped android:lStar attribute.
find $t/generated-sources/r -name R.java -exec sed -i \
  's/^\(.*int \)ColorStateListItem_lStar = \(.*\);$/&\n\1ColorStateListItem_android_lStar = \2;/' {} +
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quasazo.storeapp\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
