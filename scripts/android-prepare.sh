#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): installs Capacitor's Android runtime from npm, puts the
# classes of every AAR in target/aars on the class path (target/classes) and makes R.java and the
# resources apk that Robolectric loads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
out=target/android
rm -rf "$out"
mkdir -p "$out/aar" "$out/res" target/classes target/generated-sources/r

res_args=()
packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 takes neither <id name="x"/> nor API 31's android:lStar.
        cp -r "$dir/res" "$out/res/$name"
        find "$out/res/$name" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
            -e 's#android:lStar#android_lStar#g' {} +
        if grep -rlq 'name="android_lStar"' "$out/res/$name"; then
            sed -i -E 's#<attr name="android_lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#' \
                "$out/res/$name"/values/values.xml
        fi
        res_args+=(-S "$out/res/$name")
        packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
rm -rf target/classes/module-info.class target/classes/META-INF/versions

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -S "$capacitor/res" -A "$capacitor/assets" -I "$framework" -J target/generated-sources/r \
    --extra-packages "$packages" -F "$out/resources.apk"
