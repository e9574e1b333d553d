#!/usr/bin/env bash
# Runs in Maven's initialize phase, after the AARs are copied into target/aar-files:
#  0. unpacks each AAR into target/aars;
#  1. unpacks the AARs' classes into target/classes;
#  2. copies src/main/java and stubs/src, less the files named in build/left-out.txt, into target/src;
#  3. compiles src/main/res with the AARs' res through Debian's aapt into R classes (target/src)
#     and target/app-res.apk, and tells Robolectric where they are; writes BuildConfig.
set -eo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 0. the Android libraries
for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done

# 1. library classes, into the output folder that both compilers and the tests have on their classpath
if [ "$(ls $T/aar-files)" != "$(cat $T/classes/.aar-classes 2>/dev/null)" ]; then
  mkdir -p $T/classes
  for j in $T/aars/*/classes.jar $T/aars/*/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
  ls $T/aar-files > $T/classes/.aar-classes
fi

# 2. sources in the build: src/main/java and stubs/src, less build/left-out.txt (paths below each root).
#    The tests of src/test/java go the same way into target/test-src: a test waits on the list
#    while the classes it runs are still left out.
rm -rf $T/src $T/test-src $T/kotlin-classes && mkdir -p $T/src $T/test-src $T/kotlin-classes
sed -e 's/#.*//' -e 's/[[:space:]]*$//' build/left-out.txt | { grep -v '^$' || true; } | sort -u > $T/left-out.sorted
for root in src/main/java:src stubs/src:src src/test/java:test-src; do
  from=${root%%:*}; to=$T/${root##*:}
  [ -d $from ] || continue
  (cd $from && find . -name '*.kt' -o -name '*.java' | sed 's|^\./||' | sort) > $T/all-sources.txt
  comm -23 $T/all-sources.txt $T/left-out.sorted > $T/included-sources.txt
  tar -C $from -cf - -T $T/included-sources.txt | tar -C $to -xf -
done

# 3. resources
res_args=()
packages=()
for d in $T/aars/*/; do
  if [ -d "$d/res" ]; then
    # Debian's aapt reads <item type="id" .../> but not <id .../>, and no format on a framework attr
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E -e 's|<id name="([^"]*)" ?/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    res_args+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# the ids that the libraries' layouts name before they declare them
mkdir -p $T/lib-ids/values
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_]+' $T/aars/*/res | sed 's|@+id/||' | sort -u | sed 's|.*|<item type="id" name="&"/>|'; echo '</resources>'; } > $T/lib-ids/values/ids.xml
res_args+=(-S $T/lib-ids)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res_args[@]}" \
  -I $FRAMEWORK -J $T/src --extra-packages "$extra" -F $T/app-res.apk 2>&1 | { grep -v "^nothing matches overlay" || true; }

# BuildConfig with the fields the code reads (a release build: no debug mode)
mkdir -p $T/src/com/zalrebex/sociosnetwork
cat > $T/src/com/zalrebex/sociosnetwork/BuildConfig.java <<JAVA
package com.zalrebex.sociosnetwork;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zalrebex.sociosnetwork";
    public static final boolean ENABLE_DEBUG_MODE = false;
}
JAVA

mkdir -p $T/generated-test-resources/com/android/tools
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app-res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zalrebex.sociosnetwork
PROPS
