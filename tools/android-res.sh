#!/usr/bin/env bash
# Usage: android-res.sh CLASSES_DIR GEN_DIR CLASSPATH    (run by exec-maven-plugin, see pom.xml)
# For every jar on CLASSPATH with an .aar beside it (aar-deps.sh puts them there), merges the
# AARs' res/ with the app's src/main/res and src/main/AndroidManifest.xml, using Debian's aapt, linked against Debian's
# framework-res.apk, into GEN_DIR/resources.ap_; compiles the R classes of the AARs that have
# resources into CLASSES_DIR; writes CLASSES_DIR/com/android/tools/test_config.properties,
# which Robolectric reads. Needs: apt-get install aapt android-framework-res
set -euo pipefail
out=$(realpath -m "$1"); gen=$(realpath -m "$2"); cp="$3"
root="$(cd "$(dirname "$0")/.." && pwd)"
manifest="$root/src/main/AndroidManifest.xml"
fw=/usr/share/android-framework-res/framework-res.apk
config="$out/com/android/tools/test_config.properties"
key=$(printf '%s\n' "$cp" | cat - "$manifest" "$0" $(find "$root/src/main/res" -type f | sort) | sha1sum | cut -c1-40)
if [ -f "$config" ] && [ "$(cat "$gen/key" 2>/dev/null)" = "$key" ]; then echo "android-res: up to date"; exit 0; fi
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "android-res: apt-get install aapt android-framework-res"; exit 1; }
rm -rf "$gen"; mkdir -p "$gen/aars" "$gen/r-src" "$(dirname "$config")"

resdirs=(-S "$root/src/main/res"); pkgs=()
IFS=: read -ra jars <<< "$cp"
for j in "${jars[@]}"; do
  aar="${j%.jar}.aar"; [ "$j" != "$aar" ] && [ -f "$aar" ] || continue
  d="$gen/aars/$(basename "${aar%.aar}")"; mkdir -p "$d"
  unzip -qq -o "$aar" 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  if [ -d "$d/res" ]; then
    # aapt (v1) knows <item type="id">, not aapt2's <id> tag; Android 10's framework-res lacks
    # android:lStar (API 31): it leaves androidx.core's styleable and gets an alias field below
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*(/>|></id>)#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    resdirs+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

# The app's manifest merged as a test build merges it with ui-test-manifest: it adds
# androidx.activity.ComponentActivity, the activity that createComposeRule() launches
sed 's#^\( *\)</application>#\1    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n&#' \
  "$manifest" > "$gen/merged-manifest.xml"
# Android 10's framework-res knows neither foregroundServiceType="specialUse" nor camera|microphone (API 30+):
# aapt gets the manifest without them; Robolectric reads the whole one (test_config.properties below)
sed -E 's/ android:foregroundServiceType="[^"]*"//' "$gen/merged-manifest.xml" > "$gen/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$gen/AndroidManifest.xml" -I "$fw" "${resdirs[@]}" \
  -m -J "$gen/r-src" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$gen/resources.ap_"
rm -f "$gen/r-src/${app_pkg//.//}/R.java"     # the app keeps its own R.java in src/main/java
find "$gen/r-src" -name R.java > "$gen/r-files.txt"
xargs sed -i -E 's/^( *public static final int )ColorStateListItem_lStar *= *([0-9]+);/&\n\1ColorStateListItem_android_lStar=\2;/' < "$gen/r-files.txt"
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn -encoding UTF-8 --release 17 -d "$out" @"$gen/r-files.txt"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$gen/merged-manifest.xml" "$gen/resources.ap_" "$app_pkg" > "$config"
echo "$key" > "$gen/key"
echo "android-res: R classes of ${#pkgs[@]} packages, res of the app and $(( ${#resdirs[@]} / 2 - 1 )) AARs -> $gen/resources.ap_"
