#!/bin/bash
# Unzips the support-library AARs (classes into target/classes, test ones into target/test-classes),
# runs Debian's aapt for R (app and every library package) and the resource apk, and writes the
# config Robolectric reads. Called by Maven (antrun) at generate-sources: $1 target dir, $2 R dir.
set -e
target=$1; gen=$2
base=$(pwd)
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/aar/unpacked"
packages=(); resdirs=()
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for aar in "$target"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    if [ $scope = main ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/app.ap_" \
  --extra-packages "$extra" -S src/main/res "${resdirs[@]}" "${assets[@]}" -0 ""
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=nl.talrimex.apps
CONF
