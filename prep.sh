#!/bin/sh
# Build step: unpacks the androidx AARs (classes into target/classes, res for aapt) and makes R with Debian's aapt.
set -e
T=target
mkdir -p $T/classes $T/aarx $T/generated-sources/r $T/assets
S=""; P="com.zenvetia.tipsmanager:com.zenvetia.fileexplorer:com.zenvetia.imageprocess:com.zenvetia.mapmanager:com.zenvetia.emailsignaturecomponent:androidx.media:androidx.mediarouter"
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aarx/$n; mkdir -p $d
  unzip -q -o $a -d $d
  [ -d $d/res ] && find $d/res -name "*.xml" -path "*values*" -exec sed -i "s#<id name=\"\([^\"]*\)\"/>#<item type=\"id\" name=\"\1\"/>#g" {} +
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    S="$S -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    P="$P:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$P" \
  -J $T/generated-sources/r -F $T/resources.ap_
