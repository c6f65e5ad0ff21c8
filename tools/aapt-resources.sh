#!/bin/bash
# Unpacks the support library aars (classes into target/classes, the androidx.test ones into
# target/test-classes) and runs aapt over the app's and the aars' resources: it writes R into
# target/generated-sources/r and the compiled resources into target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
RES_ARGS=()
PKGS=()
unpack() { # $1 aar, $2 classes destination
    local dir="$T/aar-unpacked/$(basename "$1" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$1")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$2" && jar xf "$OLDPWD/$dir/classes.jar")
    fi
    echo "$dir"
}
for aar in "$T"/aars/*.aar; do
    dir=$(unpack "$aar" "$T/classes")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$T"/test-aars/*.aar; do
    unpack "$aar" "$T/test-classes" > /dev/null
done
for res in stubs/*/res; do
    [ -d "$res" ] || continue
    RES_ARGS+=(-S "$res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$res")/AndroidManifest.xml" | head -1)")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay ${EXTRA:+--extra-packages "$EXTRA"} \
    -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
