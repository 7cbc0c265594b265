#!/usr/bin/env bash
# Links the app's resources with those of its AARs (Debian's aapt2 against Debian's framework-res.apk)
# into the resource apk that Robolectric loads; puts the AARs' classes on the class path and writes
# the libraries' R classes. The app's ids come from the committed R.java (--stable-ids).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aars
work=$target/aapt
gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work/compiled" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
packages=()
overlays=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  rm -rf "$dir"/res/*-v31
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/compiled/$name.zip"
    overlays+=(-R "$work/compiled/$name.zip")
  fi
done
aapt2 compile --dir src/main/res -o "$work/compiled/app.zip"
# stable ids for the app's resources, derived from the committed R.java
awk '/public static final class/ {type=$5} /public static final int/ {gsub(";","",$7); printf "net.garvilin.app.ontime:%s/%s = 0x%08x\n", type, $5, $7}' \
  src/main/java/net/garvilin/app/ontime/R.java > "$work/stable-ids.txt"
first=${packages[0]}
extra=$(IFS=:; echo "${packages[*]:1}")
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --manifest src/main/AndroidManifest.xml --stable-ids "$work/stable-ids.txt" \
  --java "$gen" --custom-package "$first" --extra-packages "$extra" \
  -o "$target/resources.apk" "${overlays[@]}" -R "$work/compiled/app.zip"
root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$target/resources.apk
android_custom_package=net.garvilin.app.ontime
PROPS
