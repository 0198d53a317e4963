#!/usr/bin/env bash
# Puts the Android libraries (AARs) on the class paths and makes the R classes and the resource apk:
# there is no Android SDK here, so Debian's aapt does what the Android Gradle plugin would do.
#  - each AAR's classes.jar (and libs/*.jar) is unzipped into target/classes (main) or
#    target/test-classes (test-only AARs);
#  - one aapt pass over the app's res and every AAR's res gives R.java for all their packages and
#    target/resources.ap_, which Robolectric loads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
work=$target/android
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$work"

stamp=$work/unpacked.stamp
if [ ! -f "$stamp" ] || [ pom.xml -nt "$stamp" ]; then
  rm -rf "$work/aar"
  for scope in main test; do
    dest=$target/classes
    [ "$scope" = test ] && dest=$target/test-classes
    for aar in "$target"/aars/"$scope"/*.aar; do
      [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
      [ -e "$aar" ] || continue
      name=$(basename "$aar" .aar)
      dir=$work/aar/$name
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
      done
      # Debian's aapt (10.0.0) knows neither aapt2's <id name=".."/> nor android:lStar (API 31).
      if [ -d "$dir/res" ]; then
        { grep -rlE '<id name=|lStar' "$dir/res" || true; } | while read -r file; do
          sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; /android:lStar/d; s# app:lStar="[^"]*"##g' "$file"
        done
      fi
    done
  done
  touch "$stamp"
fi

# One resource table for the app and its libraries, so the R ids of every package agree.
res_args=(-S src/main/res)
packages=()
for dir in "$work"/aar/*; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$package" ]; then packages+=("$package"); fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf "$work/r" && mkdir -p "$work/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" \
  --extra-packages "$extra" -J "$work/r" -F "$target/resources.ap_"
find "$work/r" -name R.java > "$work/r-sources.txt"
javac -nowarn -d "$target/classes" @"$work/r-sources.txt"

# Robolectric reads the manifest and the resource apk named here; the manifest it gets also lists
# ComponentActivity, which Compose's test rule starts.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/$work/AndroidManifest.xml
android_resource_apk=$(pwd)/$target/resources.ap_
android_custom_package=mx.com.calnetia.android
PROPS
