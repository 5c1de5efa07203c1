#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks the AndroidX AARs that
# dependency:copy-dependencies put in <build>/aar, puts their classes on the class path
# (<build>/classes), and compiles the app's and the libraries' resources with Debian's aapt
# into <build>/app.ap_ and the libraries' R classes (the app's own R.java is in src/main/java).
set -euo pipefail
B=$1
FRAMEWORK=$2
cd "$(dirname "$0")/.."
mkdir -p "$B/aar-x" "$B/classes" "$B/generated-sources/r"
res_args=()
packages=()
for aar in "$B"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$B/aar-x/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
        if [ -d "$dir/res" ]; then
            # aapt v1 knows neither <id name=""/> nor the API 31 attribute android:lStar
            find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
        fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$B/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -J "$B/generated-sources/r" -F "$B/app.ap_" --extra-packages "$extra"
rm -f "$B/generated-sources/r/com/talvora/displaystudio/R.java"
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/app.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.talvora.displaystudio
PROPS
