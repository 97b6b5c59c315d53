#!/usr/bin/env bash
# Run by pom.xml before compiling: unpacks the libraries that dependency:copy put in target/libs (their classes
# go to target/classes), then links the app's manifest, Capacitor's res and each library's res with Debian's aapt
# into target/resources.ap_ (with the assets packed in it, and R for every package), which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/classes target/generated-sources/r target/assets target/test-classes/com/android/tools
resources=() packages=(com.getcapacitor.android)
for library in target/libs/*.jar; do
    unzip -qo "$library" -d target/classes
done
for library in target/libs/*.aar; do
    unpacked=${library%.aar}
    unzip -qo "$library" -d "$unpacked"
    [ -f "$unpacked/classes.jar" ] && unzip -qo "$unpacked/classes.jar" -d target/classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)")
    [ -d "$unpacked/res" ] || continue
    resources+=(-S "$unpacked/res")
    # aapt 1 links against API 29's framework-res, which lacks android:lStar (API 31) that androidx.core declares:
    # it becomes a local attribute, which keeps R.styleable.ColorStateListItem_android_lStar for core's classes.
    # aapt 1 also rejects <id name="…"/>, written as <item type="id" name="…"/> here.
    find "$unpacked/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
done
cp -r src/main/assets/. $capacitor/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $capacitor/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A target/assets -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" >target/test-classes/com/android/tools/test_config.properties
