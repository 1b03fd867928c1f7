#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to $1/aars (classes into $1/classes, resources into
# $1/aar), then makes R for the app and every library with Debian's aapt, and tells
# Robolectric where the resources and the manifest are.
set -euo pipefail
target=$(cd "$1" && pwd)
top=$(cd "$target/../.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar" "$target/gen"
args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -f "$dir/.unpacked" ]; then
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*' 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 10 reads newer AAR values only after these rewrites
    find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -pi -e \
      's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
       s#<attr name="android:lStar"\s*/>##g;
       s#(<attr\b[^>]*)\sformat="[^"]*"([^>]*name="android:)#$1$2#g;
       s#(<attr\b[^>]*name="android:[^"]*"[^>]*?)\sformat="[^"]*"#$1#g'
  fi
  touch "$dir/.unpacked"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${args[@]}" -I "$framework" \
  -J "$target/gen" -F "$target/resources.ap_" --extra-packages "$extra"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=se.quanotec.sparkle
PROPS
