#!/usr/bin/env bash
# Unpacks the AARs that Maven copied out: the support library's classes go to target/classes and
# the test AARs' to target/test-classes. Makes R and the resource apk with Debian's aapt over the
# app's res and the support library's, and tells Robolectric where the manifest and the apk are.
set -e
cd "$(dirname "$0")"
t=$PWD/target
res=(-S src/main/res)
pkgs=()
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
unpack() {
    d=${1%.aar}
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$1")
    (cd "$2" && jar xf "$d/classes.jar")
}
for aar in "$t"/aar/*.aar; do
    unpack "$aar" "$t/classes"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for aar in "$t"/test-aar/*.aar; do
    unpack "$aar" "$t/test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
