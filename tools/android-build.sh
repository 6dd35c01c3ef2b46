#!/usr/bin/env bash
# Build step run by Maven (generate-sources): what the Android Gradle plugin and the NDK would do.
#  1. unpacks the AARs that Maven copied to target/aar, their classes into target/classes;
#  2. copies their resources, fixed for Debian's aapt (aapt1);
#  3. compiles app and library resources with aapt into target/resources.ap_, with R.java for the
#     library packages (the checked-in R.java files of the app and of recyclerview stay);
#  4. writes Robolectric's test_config.properties;
#  5. builds the CrashCore stand-in (stubs/crashcore) into target/native.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
cd "$target"
rm -rf aar-x aar-res gen generated-sources/r
mkdir -p aar-x aar-res gen generated-sources/r classes native

# Attributes that this framework-res knows; newer android: attributes are dropped from library res.
aapt d resources "$framework" | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z_]*\).*/\1/p' \
    | sort -u > known-attrs.txt

packages=()
res_args=()
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "aar-x/$name"
    (cd "aar-x/$name" && unzip -qo "$target/$aar")
    if [ -f "aar-x/$name/classes.jar" ]; then
        (cd classes && unzip -qo "$target/aar-x/$name/classes.jar")
    fi
    [ -d "aar-x/$name/res" ] && [ -n "$(ls -A "aar-x/$name/res")" ] || continue
    cp -r "aar-x/$name/res" "aar-res/$name"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-x/$name/AndroidManifest.xml" | head -1)")
    res_args+=(-S "aar-res/$name")
done

# aapt1 fixes on the copies.
for dir in aar-res/*; do
    # Qualifier folders above API 29 (e.g. values-v31) are beyond this framework-res.
    find "$dir" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    # Forward @id references in layouts need the id declared first.
    ids=$(grep -rhoE '@id/[A-Za-z0-9_]+' "$dir" --include='*.xml' | sort -u | cut -d/ -f2 || true)
    if [ -n "$ids" ]; then
        mkdir -p "$dir/values"
        { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
          for id in $ids; do echo "<item type=\"id\" name=\"$id\"/>"; done
          echo '</resources>'; } > "$dir/values/aapt-forward-ids.xml"
    fi
    find "$dir" -name '*.xml' -print0 | xargs -0 perl -0pi -e '
        BEGIN { open(my $f, "<", "known-attrs.txt") or die; %known = map { $_ => 1 } split /\s+/, do { local $/; <$f> }; }
        s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<attr\b([^>]*name="android:[^"]*"[^>]*)>}{my $t = $1; $t =~ s/\s+format="[^"]*"//; "<attr$t>"}ge;
        s{<attr\b[^>]*name="android:(\w+)"[^>]*/>}{$known{$1} ? $& : ""}ge;
        s{<item\s+name="android:(\w+)"[^>]*>.*?</item>}{$known{$1} ? $& : ""}gse;
        s{\sandroid:(\w+)="[^"]*"}{$known{$1} ? $& : ""}ge;
    '
done
# An id declared by the forward-id file and by the library itself is declared twice: keep one.
for dir in aar-res/*; do
    [ -f "$dir/values/aapt-forward-ids.xml" ] || continue
    for id in $(grep -rhoE '<item type="id" name="[^"]+"' "$dir/values" --exclude=aapt-forward-ids.xml | cut -d'"' -f4 | sort -u); do
        sed -i "/<item type=\"id\" name=\"$id\"\/>/d" "$dir/values/aapt-forward-ids.xml"
    done
done

IFS=: extra="${packages[*]}"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -J gen --extra-packages "$extra" -F resources.ap_
rm -f gen/com/torbelor/crashplayer/R.java gen/androidx/recyclerview/R.java
cp -r gen/. generated-sources/r/

mkdir -p classes/com/android/tools
cat > classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.torbelor.crashplayer
EOF

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o native/libcrashcore.so "$base/stubs/crashcore/crashcore.c"
echo > native/empty.c
gcc -shared -fPIC -o native/libc++_shared.so native/empty.c
