#!/usr/bin/env bash
# Makes the Android parts that Maven can't: flattens the classes of the AARs that
# maven-dependency-plugin copied, links the app's resources with Debian's aapt into
# R classes (the app's and the libraries') and a resources apk, and writes the
# config that points Robolectric at that apk.
# Usage: android-prepare.sh TARGET_DIR
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
classes=$target/classes
test_classes=$target/test-classes
mkdir -p "$work" "$classes" "$test_classes"

# 1. AAR classes: main ones beside the app's classes, test ones beside the tests'.
flatten() { # aar-dir out-dir stamp
  local stamp=$work/$3.stamp
  [ -f "$stamp" ] && [ -z "$(find "$1" -newer "$stamp" -name '*.aar')" ] && return 0
  local tmp=$work/unpack-$3
  rm -rf "$tmp"; mkdir -p "$tmp"
  for aar in "$1"/*.aar; do
    local name; name=$(basename "$aar" .aar)
    mkdir -p "$tmp/$name"
    unzip -qo "$aar" -d "$tmp/$name"
    for jar in "$tmp/$name/classes.jar" "$tmp/$name"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$2" || [ $? = 11 ]; }
    done
  done
  touch "$stamp"
}
flatten "$target/aar/main" "$classes" main
flatten "$target/aar/test" "$test_classes" test

# 2. Resources: the app's res first, then every AAR's res, one aapt run for all R classes.
res_args=() packages=()
for dir in "$work"/unpack-main/*/; do
  [ -d "$dir/res" ] || continue
  copy=$work/res/$(basename "$dir")
  rm -rf "$copy"; mkdir -p "$copy"; cp -r "$dir/res/." "$copy/"
  # aapt v1 refuses the <id name="x"/> shorthand.
  find "$copy" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
  res_args+=(-S "$copy")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# androidx.core names android:lStar (API 31), which framework-res (API 29) lacks:
# a tiny "android" package declares it with its real id.
lstar=$work/lstar
if [ ! -f "$lstar/lstar.apk" ]; then
  mkdir -p "$lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
  cat > "$lstar/res/values/values.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
  aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk" > "$lstar/aapt.log" 2>&1
fi

gen=$work/gen
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" -I "$lstar/lstar.apk" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$gen" -F "$work/resources.apk" > "$work/aapt.log" 2>&1 || { cat "$work/aapt.log"; exit 1; }
find "$gen" -name R.java > "$work/r-sources.txt"
javac -nowarn --release 17 -d "$classes" @"$work/r-sources.txt"

# 3. Robolectric reads these three keys in binary resource mode.
mkdir -p "$test_classes/com/android/tools"
cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.apk
android_custom_package=ir.dortenia.game
EOF
