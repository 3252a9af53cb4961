#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AAR dependencies that maven-dependency-plugin listed
# (classes of the main ones into target/classes, of the test-only ones into target/test-classes) and runs
# aapt over the app's resources and theirs, giving the R classes and target/resources.ap_ for Robolectric.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
aar=$target/aar
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$gen"
res=(-S "$base/src/main/res")
packages=()
unpack() { # list of AARs, folder their classes go to, list of AARs to skip
    for f in $(tr ':' ' ' < "$1"); do
        if [ -n "$3" ] && tr ':' '\n' < "$3" | grep -Fxq "$f"; then continue; fi
        # group's last part in the folder name: android.arch.core:runtime and android.arch.lifecycle:runtime
        d=$aar/$(basename "$(dirname "$(dirname "$(dirname "$f")")")")-$(basename "$f" .aar)
        if [ ! -d "$d" ]; then
            unzip -q -o "$f" -d "$d"
            for j in "$d/classes.jar" "$d"/libs/*.jar; do
                [ -f "$j" ] && { unzip -q -o "$j" -x "META-INF/*" -d "$2" || [ $? = 11 ]; } # 11: nothing but META-INF
            done
        fi
        if [ -d "$d/res" ] && [ "$2" = "$target/classes" ]; then
            res+=(-S "$d/res")
            packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
}
unpack "$aar/main.txt" "$target/classes" ""
unpack "$aar/test.txt" "$target/test-classes" "$aar/main.txt"
extra=$(IFS=:; echo "io.calnoria.imagepicker:${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# the app's Manifest class is written by hand, with the C2D_MESSAGE permission
rm -f "$gen/com/telranor/telranor/Manifest.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
CONFIG
