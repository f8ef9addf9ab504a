#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (target/aars/main, target/aars/test) onto the class
# paths, makes their resources readable for Debian's aapt, and builds resources.ap_ and the R classes.
set -euo pipefail
target=$1
base=$(dirname "$target")
x=$target/aars-x
mkdir -p "$x" "$target/classes" "$target/test-classes"
packages=()
resdirs=()
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
    d=$x/$name
    if [ ! -e "$d/.done" ]; then
      rm -rf "$d"; unzip -qo "$aar" -d "$d"
      for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
      done
      if [ -d "$d/res" ]; then
        # aapt rejects <id name=".."/> and attributes newer than its framework (API 29), such as lStar.
        find "$d/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
          -e 's#\s*android:lStar="[^"]*"##g' \
          -e '/<attr name="android:lStar"/d' -e '/<item name="android:lStar"/d' {} +
      fi
      touch "$d/.done"
    fi
    if [ "$scope" = main ] && [ -d "$d/res" ]; then
      resdirs+=(-S "$d/res")
      if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^androidx.viewpager$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# The app keeps its hand-written R.java (its ids stand in res/values/public.xml).
rm -f "$gen/de/minotra/kochrezepte/R.java"
