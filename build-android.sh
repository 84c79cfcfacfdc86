#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs that maven-dependency-plugin copied on the class
# path, links the app's and the AARs' resources with Debian's aapt into R and target/resources.ap_,
# turns the AIDL interfaces into Java, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
gen=target/generated-sources/android
aars=target/aars
rm -rf "$gen" "$aars"
mkdir -p "$gen" "$aars" target/classes target/test-classes/com/android/tools
res=()
pkgs=()
for aar in target/dependency/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    out=target/classes
    [ "$scope" = test ] && out=target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    if [ "$scope" != test ] && [ -d "$dir/res" ]; then
        # aapt1 rejects <id name="x"/> in values files
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# androidx.core declares android:lStar (API 31), which Debian's framework-res.apk (API 29) lacks
lstar=target/lstar
mkdir -p $lstar/res/values
echo '<manifest package="android"/>' > $lstar/AndroidManifest.xml
cat > $lstar/res/values/public.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $lstar/AndroidManifest.xml -S $lstar/res -F $lstar/lstar.apk

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -I $lstar/lstar.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F target/resources.ap_

aidl --lang=java -I src/main/aidl -o "$gen" $(find src/main/aidl -name 'I*.aidl')

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.dortenia.rkaidoccamera
PROPS
