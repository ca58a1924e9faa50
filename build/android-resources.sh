#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put
# in target/aar, puts their classes in target/aar-classes, links the app's resources with Debian's
# aapt (target/resources.ap_ and R.java), writes an R for each library package and the
# test_config.properties that Robolectric reads.
set -euo pipefail
base=$1
target=$base/target
app_package=br.com.selrotra.abmcontrol
gen=$target/generated-sources/r
rm -rf "$target/aar-x" "$target/aar-classes" "$gen"
mkdir -p "$target/aar-x" "$target/aar-classes" "$gen" "$target/test-config/com/android/tools"

res_args=(-S "$base/src/main/res")
libraries=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-x/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -f $jar ]] && unzip -q -o "$jar" -d "$target/aar-classes"
    done
    if [[ -d $dir/res ]]; then
        # aapt v1 reads none of these aapt2-era forms.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
    fi
    [[ -f $dir/R.txt && -s $dir/R.txt ]] && libraries+=("$dir")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package "$app_package" -J "$gen" -F "$target/resources.ap_"

# Library classes read their own R: each gets one whose nested classes extend the app's.
r_java=$gen/${app_package//.//}/R.java
sed -i 's/public static final class/public static class/' "$r_java"
for dir in "${libraries[@]}"; do
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [[ -z $package || $package == "$app_package" || -f $gen/${package//.//}/R.java ]] && continue
    mkdir -p "$gen/${package//.//}"
    {
        echo "package $package;"
        echo "public final class R {"
        for type in $(awk '{print $2}' "$dir/R.txt" | sort -u); do
            grep -q "public static class $type " "$r_java" &&
                echo "    public static class $type extends $app_package.R.$type {}"
        done
        echo "}"
    } > "$gen/${package//.//}/R.java"
done

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
PROPS
