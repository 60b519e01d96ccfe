#!/usr/bin/env bash
# Unpacks the AARs that dependency:copy put in target/aar, puts their classes on the class path
# (target/classes; the test-only monitor into target/test-classes), and links the app's and the
# AARs' resources with Debian's aapt: R.java for every package and the resource package that
# Robolectric loads (target/app.ap_, named in com/android/tools/test_config.properties).
set -euo pipefail
TARGET="$1"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
AAR="$TARGET/aar"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$TARGET/classes" "$TARGET/test-classes"

RES_ARGS=()
PACKAGES=()
for f in "$AAR"/*.aar; do
    name="$(basename "$f" .aar)"
    dir="$AAR/x/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$f" -d "$dir"
        # aapt (v1) refuses a few forms used in these AARs; edit the unpacked copies.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} + 2>/dev/null || true
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
        touch "$dir/.done"
    fi
    out="$TARGET/classes"
    case "$name" in monitor-*) out="$TARGET/test-classes" ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
    done
    [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    [ -n "$pkg" ] && [ -d "$dir/res" ] && PACKAGES+=("$pkg")
done

GEN="$TARGET/generated-sources/r"
RAW="$TARGET/aapt-r"
rm -rf "$GEN" "$RAW" && mkdir -p "$GEN" "$RAW"
mkdir -p "$BASE/src/main/assets"
aapt package -f --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
    -A "$BASE/src/main/assets" \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
    -I "$FRAMEWORK" -J "$RAW" -F "$TARGET/app.ap_"

# Debian's aapt writes one R.java without package folders: copy it into each package.
for pkg in de.jalvovan.notfallinfo "${PACKAGES[@]}"; do
    dir="$GEN/${pkg//.//}"
    mkdir -p "$dir"
    sed "s/^package .*;/package $pkg;/" "$RAW/R.java" > "$dir/R.java"
done

CONF="$TARGET/generated-test-resources/aapt/com/android/tools"
mkdir -p "$CONF"
cat > "$CONF/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$TARGET/app.ap_
android_custom_package=de.jalvovan.notfallinfo
EOF
