#!/usr/bin/env bash
# Called by pom.xml in generate-sources: puts the AAR classes on the class paths and packages the
# app's res with every library's res through Debian's aapt.
#   $1 project dir, $2 build dir, $3 the resource apk to write
set -euo pipefail
base=$1
out=$2
apk=$3
framework=/usr/share/android-framework-res/framework-res.apk
work=$out/aapt
gen=$out/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work/res" "$work/stub/res/values" "$gen" "$out/classes" "$out/test-classes"

# Each AAR's classes.jar and libs/*.jar go into the class folder of its scope.
unpack() {
  local from=$1 classes=$2
  for aar in "$from"/*.aar; do
    [ -e "$aar" ] || continue
    local dir=$work/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    echo "$dir"
  done
}
unpack "$out/aar/test" "$out/test-classes" > /dev/null
main_aars=$(unpack "$out/aar/main" "$out/classes")

# aapt 1 wants <item type="id"> where the libraries write <id>.
res_args=(-S "$base/src/main/res")
packages=()
for dir in $main_aars; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    copy=$work/res/$(basename "$dir")
    cp -r "$dir/res" "$copy"
    find "$copy" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$copy")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# androidx.core names android:lStar (API 31), which the API 29 framework-res lacks: a stub
# "android" package declares it with its id from android-all.
cat > "$work/stub/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
EOF
cat > "$work/stub/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
EOF
aapt package -f -x -M "$work/stub/AndroidManifest.xml" -S "$work/stub/res" -I "$framework" -F "$work/stub.apk"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.galvono\.shotset$' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" -I "$work/stub.apk" \
  "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -J "$gen" --extra-packages "$extra" \
  -F "$apk"
# The app keeps its hand-written R; the library R classes are compiled by javac.
rm -f "$gen/com/galvono/shotset/R.java"
