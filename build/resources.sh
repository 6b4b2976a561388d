#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the classpaths,
# rewrites the three things Debian's aapt (v1) rejects in their res, and runs aapt to make
# every R class and the resource apk that Robolectric reads through test_config.properties.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
unpacked="$target/aar-unpacked"
gen="$target/generated-sources/r"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # aar, classes dir
  local aar="$1" dest="$unpacked/$(basename "$1" .aar)"
  rm -rf "$dest" && mkdir -p "$dest" && unzip -q -o "$aar" -d "$dest"
  for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

res_args=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$unpacked/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # 1. declare-styleable attrs of android: names may not carry a format
    # 2. forward references to ids must declare them
    # 3. <id name="X"/> is written as an item of type id
    find "$dir/res" -name '*.xml' -print0 | xargs -0 perl -0pi -e '
      s{(<attr\b[^>]*?name="android:[^"]*"[^>]*?)\s+format="[^"]*"}{$1}g;
      s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:[^"]*")}{$1$2}g;
      s{"\@id/}{"\@+id/}g;
      s{<id\s+name="([^"]*)"\s*/>}{<item name="$1" type="id"/>}g;'
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$target/test-classes"
done

# React Native's Java classes (ReadableMap, JavaOnlyMap, HeadlessJsTaskConfig...) come from the AAR
# inside the npm package; only its bridge and jstasks classes are put on the classpaths.
rn="$target/react-native"
if [ ! -f "$rn/classes.jar" ]; then
  mkdir -p "$rn"
  (cd "$rn" && npm pack -q --prefer-offline react-native@0.70.15 >/dev/null \
    && tar -xzf react-native-0.70.15.tgz --strip-components=7 \
      package/android/com/facebook/react/react-native/0.70.15/react-native-0.70.15-release.aar \
    && unzip -q -o react-native-0.70.15-release.aar classes.jar && rm -f ./*.tgz ./*.aar)
fi
unzip -q -o "$rn/classes.jar" 'com/facebook/react/bridge/*' 'com/facebook/react/jstasks/*' -d "$target/classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lanmetra.thechurchapp
PROPS
