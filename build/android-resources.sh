#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R and target/resources.ap_ with Debian's aapt.
# Called by the pom in generate-sources with the build folder (target/) as its argument.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar"

# Each AAR is unpacked to target/aar/<file name>; its jars go into the given classes folder.
unpack() {
  local aar=$1 classes=$2 dir
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  return 0
}

res_args=() packages=()
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" "${assets[@]}"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.prireria
PROPS
