#!/usr/bin/env bash
# Maven runs this in generate-sources, after copy-dependencies has put the AARs in target/aars.
# It unpacks each AAR's classes into target/classes (or target/test-classes for the test scope),
# builds the resources with Debian's aapt into target/resources.ap_ (read by Robolectric), writes
# the libraries' R classes into target/generated-sources/r, and fails when aapt did not give the
# ids of the committed R.java.
set -euo pipefail
base=$1
out=$2
work=$out/android
gen=$out/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$work" "$gen"
mkdir -p "$work/aar" "$work/res" "$gen" "$out/classes" "$out/test-classes" "$out/tmp"
res_dirs=(-S "$base/src/main/res")
packages=()
for scope in compile test; do
    classes=$out/classes
    [ "$scope" = test ] && classes=$out/test-classes
    for aar in "$out/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$work/aar/$name
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            cp -r "$dir/res" "$work/res/$name"
            res_dirs+=(-S "$work/res/$name")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

# aapt v1 knows API 29: drop what is newer and write aapt2's short id form the long way.
grep -rl 'android:lStar' "$work/res" | xargs -r sed -i '/<attr name="android:lStar"/d'
grep -rl '<id name=' "$work/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g'
mkdir -p "$work/manifest"
sed -E 's#\s*android:dataExtractionRules="[^"]*"##' "$base/src/main/AndroidManifest.xml" > "$work/manifest/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M "$work/manifest/AndroidManifest.xml" -I "$framework" "${res_dirs[@]}" \
    --extra-packages "$extra" -J "$gen" --output-text-symbols "$work" -F "$out/resources.ap_"

# The committed R.java is the app's; the one aapt wrote is dropped after the comparison.
rm -f "$gen/fr/brariro/synczen/R.java"
awk '/ class [a-z]+ /{type=$5} /static int/{sub(/;/, "", $6); print "int", type, $4, $6}' \
    "$base/src/main/java/fr/brariro/synczen/R.java" | sort > "$work/R.expected"
sort "$work/R.txt" | comm -23 "$work/R.expected" - > "$work/R.mismatch"
if [ -s "$work/R.mismatch" ]; then
    echo "aapt gave other ids than the committed R.java for:" >&2
    cat "$work/R.mismatch" >&2
    exit 1
fi

# The styleable index that androidx.core reads for the API 31 attribute dropped above.
core=$gen/androidx/core/R.java
if [ -f "$core" ]; then
    index=$(sed -n -E 's/.*ColorStateListItem_lStar\s*=\s*([0-9]+);.*/\1/p' "$core" | head -n 1)
    sed -i -E "s/(public static int ColorStateListItem_lStar\s*=\s*$index;)/\1 public static int ColorStateListItem_android_lStar = $index;/" "$core"
fi
