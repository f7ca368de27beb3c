#!/bin/sh
# Does the part of Android's build that Maven lacks: aapt makes R and the resource package that
# Robolectric loads, the classes of each AAR go on the class path, and appcompat's R.txt becomes
# androidx.appcompat.R.
set -e
r=target/generated-sources/r
mkdir -p $r/androidx/appcompat target/classes
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages com.maning.mlkitscanner -J $r -F target/resources.ap_
for aar in target/aar/*.aar; do
    unzip -p "$aar" classes.jar > target/aar/classes.jar
    unzip -qo target/aar/classes.jar -d target/classes
done
unzip -p target/aar/appcompat.aar R.txt |
awk 'BEGIN { print "package androidx.appcompat;\npublic final class R {" }
    $2 != type { if (type) print "}"; type = $2; print "public static final class " type " {" }
    { value = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value); print "public static " $1 " " $3 " = " value ";" }
    END { print "}\n}" }' > $r/androidx/appcompat/R.java
