#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and compiles the resources with Debian's aapt into the
# table Robolectric loads. Run by Maven (generate-sources) from the project root; $1 is framework-res.apk.
set -euo pipefail
FRAMEWORK="$1"
T=target
rm -rf "$T/aar" "$T/generated-sources/aapt" "$T/aapt"
mkdir -p "$T/aar" "$T/generated-sources/aapt" "$T/aapt/res" "$T/classes/META-INF" "$T/test-classes/META-INF"

# Unzips one AAR and merges its classes into the given output folder.
unpack() {
    local aar="$1" out="$2" name dir jar
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d "$out" -x 'META-INF/*' 'module-info.class' || [ $? -eq 11 ]
        # Kotlin needs each module file to see top-level functions, so keep them under unique names.
        unzip -Z1 "$jar" | { grep '^META-INF/.*\.kotlin_module$' || true; } | while read -r module; do
            unzip -p "$jar" "$module" > "$out/META-INF/$name-$(basename "$module")"
        done
    done
}

for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# Library resources: copies rewritten for aapt v1 (no <id name=".."/> shorthand, no android:lStar).
sources=(-S src/main/res)
packages=()
for aar in "$T"/aars/main/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$T/aapt/res/$(basename "$dir")"
        cp -r "$dir/res" "$res"
        find "$res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>##g' -e 's#android:lStar="[^"]*"##g' {} +
        sources+=(-S "$res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# aapt v1 knows the framework of API 29: newer manifest attributes and values go from its copy only.
sed -E -e 's#android:dataExtractionRules="[^"]*"##' -e 's#android:foregroundServiceType="[^"]*"##' \
    src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"

custom="${packages[0]}"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" "${sources[@]}" -I "$FRAMEWORK" \
    -J "$T/generated-sources/aapt" --custom-package "$custom" --extra-packages "$extra" \
    --output-text-symbols "$T/aapt" -F "$T/aapt/resources.ap_"

# core reads ColorStateListItem_android_lStar: the same index as ColorStateListItem_lStar.
find "$T/generated-sources/aapt" -name R.java -exec sed -i -E \
    's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' {} +

# The hand-written R.java must hold exactly the ids aapt gave.
grep -oE 'class [a-z]+|int [A-Za-z_]+ = [0-9]+' src/main/java/br/com/evsavio/voice/R.java | while read -r a b c d; do
    if [ "$a" = class ]; then type="$b"; continue; fi
    want=$(printf '0x%08x' "$d")
    grep -q "^int $type $b $want$" "$T/aapt/R.txt" || { echo "R.java: $type/$b $want differs from aapt's R.txt" >&2; exit 1; }
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=br.com.evsavio.voice
PROPS
