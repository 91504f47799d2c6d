#!/usr/bin/env bash
# Called by pom.xml: unpacks the AARs that Maven copied to target/aar, puts their classes where
# the compilers and Robolectric look (app AARs in target/classes, test-only ones in
# target/test-classes) and builds the resource table and the AARs' R classes with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
packages=() res=()
mkdir -p unpacked generated-sources/r
for aar in aar/*/*.aar; do
    dir=unpacked/$(basename "$aar" .aar)
    out=classes; [[ $aar == aar/test/* ]] && out=test-classes
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d "$out"; done
    [[ $out == classes ]] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name="…"/> in values files.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java stands in src/main/java.
rm generated-sources/r/com/prisavik/app/R.java
