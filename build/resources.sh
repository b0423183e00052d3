#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path, so this unpacks the AARs that
# copy-dependencies left in target/aars (main ones into target/classes, test-only ones into
# target/test-classes), compiles the app's resources with theirs through Debian's aapt, and writes
# the config through which Robolectric finds the compiled app.
set -euo pipefail
target=$1
aars=$target/aars
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    out=$target/test-classes
    if [ -f "$aars/main/$name.aar" ]; then
        out=$target/classes
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
done

# aapt v1 does not know the <id name="x"/> shorthand
grep -rl --include='*.xml' '<id name=' "$unpacked" | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.apk" \
    -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# these two R classes are committed and keep their values
rm -f "$gen/com/dramerel/elephant/R.java" "$gen/androidx/cardview/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$(realpath "$target/resources.apk")
android_custom_package=com.dramerel.elephant
EOF
