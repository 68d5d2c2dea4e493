#!/bin/bash
# Android part of the build (run by maven-antrun from the repo root): unpacks the AARs listed by
# maven-dependency-plugin into target/classes (main) or target/test-classes (test), links all
# resources with aapt2 into target/android/resources.apk, keeps the generated library R classes
# (target/android/r) and writes Robolectric's test_config.properties.
set -euo pipefail
T=target/android
FW=/usr/share/android-framework-res/framework-res.apk
IDS=build/stable-ids.txt
MANIFEST=$T/AndroidManifest.xml
mkdir -p "$T/aar" "$T/flat" target/classes target/test-classes/com/android/tools

main=$(tr -d '\n' < "$T/aar-main.txt")
IFS='|' read -ra all <<< "$(tr -d '\n' < "$T/aar-all.txt")"

res=() pkgs=()
declare -A rdir  # library package -> r (main) or r-test
for aar in "${all[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  case "|$main|" in *"|$aar|"*) out=target/classes ;; *) out=target/test-classes ;; esac
  if [ ! -f "$dir.done" ]; then
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    # framework-res (API 29) does not know android:lStar
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$dir/res/values/values.xml"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    fi
    touch "$dir.done"
  fi
  if [ -f "$T/flat/$name.zip" ]; then res+=(-R "$T/flat/$name.zip"); fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    pkgs+=("$pkg")
    if [ "$out" = target/classes ]; then rdir[$pkg]=r; else rdir[$pkg]=r-test; fi
  fi
done

# framework-res (API 29) rejects foregroundServiceType="specialUse" and <property>: link without them
perl -0pe 's/\s*<property\b[^>]*\/>//g; s/\s*android:foregroundServiceType="specialUse"//g' \
  src/main/AndroidManifest.xml > "$MANIFEST"
rm -f "$T/flat/app.zip"
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
rm -rf "$T/gen" "$T/r" "$T/r-test"
mkdir -p "$T/gen" "$T/r" "$T/r-test"
aapt2 link -o "$T/resources.apk" -I "$FW" --manifest "$MANIFEST" --java "$T/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --auto-add-overlay --stable-ids "$IDS" \
  "${res[@]}" -R "$T/flat/app.zip"

# the app's R is the hand-written src/main/java/ru/cydatro/android/R.java: check it matches
gen="$T/gen/ru/cydatro/android/R.java"
while read -r id _ value; do
  type=${id#*:}; type=${type%%/*}; entry=${id#*/}; field=${entry//./_}
  got=$(awk -v t="$type" -v f="$field" '
    /class [a-z]+ *\{/ { match($0, /class [a-z]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
    c == t && $0 ~ ("int " f " *=") { sub(/.*= */, ""); sub(/;.*/, ""); print; exit }' "$gen")
  [ "$got" = "$value" ] || { echo "R mismatch: $id is '$got', expected $value" >&2; exit 1; }
done < "$IDS"

for pkg in "${pkgs[@]}"; do
  src="$T/gen/${pkg//.//}/R.java" dst="$T/${rdir[$pkg]}/${pkg//.//}"
  mkdir -p "$dst"; cp "$src" "$dst/"
done

abs=$(pwd)
printf '%s\n' "android_merged_manifest=$abs/$MANIFEST" "android_resource_apk=$abs/$T/resources.apk" \
  "android_custom_package=ru.cydatro.android" > target/test-classes/com/android/tools/test_config.properties
