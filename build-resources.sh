#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes on the class paths, links the app's resources with theirs through aapt and
# tells Robolectric where the result lies.
set -euo pipefail
cd "$(dirname "$0")"
out=$PWD/target
gen=$out/generated-sources/aapt
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$gen"

res_args=()
packages=()
for aar in "$out"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/unpacked/$name
  classes=$out/test-classes
  if [ -f "$out/aar/main/$name.aar" ]; then classes=$out/classes; fi
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
  [ "$classes" = "$out/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt1 knows no <id name="x"/>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$out/brut.ap_"
# The committed R.java is the app's R.
rm -f "$gen/com/brineren/vpn/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/brut.ap_
EOF
