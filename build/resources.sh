#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs onto the class paths as an APK bundles them,
# compiles every resource with Debian's aapt into target/resources.ap_ (which Robolectric reads),
# writes the libraries' R classes, checks that the shipped R.java ids are the ones aapt gave, and
# makes the stub server's certificate and the trust store that the runs use.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=$1
target=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/r-all" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/aar" "$target/r-all" "$target/generated-sources/r" "$target/classes" \
    "$target/test-classes/com/android/tools" "$target/tmp" "$target/assets"

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        # The test folder repeats the app's own AARs; only the test-only ones go to test-classes.
        [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
        name=$(basename "$aar" .aar)
        dir=$target/aar/$name
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt 1 knows neither android:lStar (API 31) nor AAPT2's <id name="x"/> shorthand.
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e '/<attr name="android:lStar" *\/>/d' \
                -e 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' {} +
            res_args+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
                packages=$packages:$package
            fi
        fi
    done
done

cp "$capacitor"/assets/* "$target/assets/"
cp -r src/main/assets/* "$target/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" -I "$framework" \
    --min-sdk-version 23 --target-sdk-version 35 --extra-packages "$packages" \
    -J "$target/r-all" -F "$target/resources.ap_"

# The shipped com/telronia/app/R.java stays; every other R is the libraries'.
(cd "$target/r-all" && find . -name R.java ! -path ./com/telronia/app/R.java \
    -exec cp --parents {} ../generated-sources/r/ \;)
# androidx.core reads this styleable index, which went with the dropped lStar line.
core=$target/generated-sources/r/androidx/core/R.java
index=$(sed -n 's/.*int ColorStateListItem_lStar=\([0-9]*\);.*/\1/p' "$core")
sed -i "s/\(public static final int ColorStateListItem_lStar=\)/public static final int ColorStateListItem_android_lStar=$index;\n        \1/" "$core"

# Every id in the shipped R.java must be the one aapt assigned.
python3 - src/main/java/com/telronia/app/R.java "$target/r-all/com/telronia/app/R.java" <<'EOF'
import re, sys
def ids(path):
    src = open(path).read()
    return {(cls, name): int(value, 0) for cls, body in re.findall(r'class (\w+) \{(.*?)\n    \}', src, re.S)
            for name, value in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', body)}
shipped, given = ids(sys.argv[1]), ids(sys.argv[2])
wrong = [f"R.{c}.{n}: {v:#x} != {given.get((c, n), 0):#x}" for (c, n), v in shipped.items() if given.get((c, n)) != v]
if wrong:
    sys.exit("aapt gave other ids than R.java:\n" + "\n".join(wrong))
EOF

printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$PWD/$target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"

# The stub server's certificate, made here and trusted by the runs as an installed one would be.
certs=$target/stub-server
if [ ! -f "$certs/trust.p12" ]; then
    mkdir -p "$certs"
    keytool -genkeypair -alias server -keyalg EC -groupname secp256r1 -validity 3650 \
        -dname CN=app.vendor.example -ext san=dns:app.vendor.example,dns:localhost \
        -keystore "$certs/server.p12" -storetype PKCS12 -storepass telronia >/dev/null 2>&1
    keytool -exportcert -alias server -keystore "$certs/server.p12" -storepass telronia -file "$certs/server.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias server -file "$certs/server.crt" \
        -keystore "$certs/trust.p12" -storetype PKCS12 -storepass telronia >/dev/null 2>&1
fi
