#!/usr/bin/env bash
# Run by Maven in generate-sources: unzips the AARs that copy-dependencies put in target/aar into
# target/classes, makes R and target/resources.ap_ with Debian's aapt, and compiles R.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-res generated-sources/r
mkdir -p aar-res classes generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
    dir=aar-res/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects three aapt2-only forms.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/(<attr name="android:[^"]*")\s+format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr \1/g' {} +
        find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res+=(-S "$dir/res")
    fi
    rm "$aar"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" -A ../src/main/assets \
    -J generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
javac -nowarn -d classes $(find generated-sources/r -name R.java)
