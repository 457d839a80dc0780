#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes join the app's in target/classes),
# then links the app's resources with theirs (Debian's aapt against framework-res.apk): writes
# target/app.ap_ for Robolectric and the R classes of the libraries' packages.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")" && pwd)
work=$target/aapt
for file in "$target"/aar/*.aar; do
  dir=${file%.aar}
  [ -f "$dir/classes.jar" ] && continue
  unzip -q -o "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
done
rm -rf "$work" && mkdir -p "$work/res" "$work/gen" "$target/generated-sources/r"
args=() packages=()
for aar in "$target"/aar/*/; do
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  name=$(basename "$aar")
  # old aapt knows neither aapt2's <id name=".."/> nor API 31's android:lStar
  cp -r "$aar/res" "$work/res/$name"
  find "$work/res/$name" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/ android:lStar="[^"]*"//g' -e '/<item name="android:lStar"/d' -e '/<attr name="android:lStar"\/>/d' {} +
  args+=(-S "$work/res/$name")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$work/gen" -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${args[@]}" -A "$top/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F "$target/app.ap_"
# the app's own R.java is in src/main/java with the same numbers
rm -rf "$work/gen/ovh/emu/zion"
cp -r "$work/gen/." "$target/generated-sources/r/"
