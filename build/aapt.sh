#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and makes R with aapt:
# the app's R and one R for each AAR's package, over src/main/res and every AAR's res/.
# Arguments: basedir aar-dir framework-res.apk r-dir resources.ap_ classes-dir test-classes-dir
set -euo pipefail
base=$1 aars=$2 framework=$3 rdir=$4 apk=$5 classes=$6 testclasses=$7

unpack() { # unpack AARS-FOLDER CLASSES-DIR
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # A jar that holds only META-INF leaves nothing to extract: unzip says 11.
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
        done
    done
}
unpack "$aars/main" "$classes"
unpack "$aars/test" "$testclasses"

args=(-S "$base/src/main/res")
packages=()
for manifest in "$aars"/main/*/AndroidManifest.xml; do
    dir=$(dirname "$manifest")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
    if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
done

rm -rf "$rdir" && mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
    -I "$framework" -J "$rdir" -F "$apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# Robolectric's default resource mode reads the manifest and resources from this file.
mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.calrivio.djremix.nolemot
PROPS
