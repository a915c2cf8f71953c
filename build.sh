#!/bin/sh
# Run by Maven before compiling: unpacks the AARs' classes and links all resources with aapt.
set -e
c=node_modules/@capacitor/android/capacitor/src/main
mvn -q dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=target/aar
S= P=com.getcapacitor.android
for a in target/aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d target/classes
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  if [ -d $d/res ]; then find $d/res -name '*.xml' -exec sed -i 's/<id /<item type="id" /;/lStar/d' {} +; S="$S -S $d/res"; fi
done
mkdir -p target/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $c/res $S -A src/main/assets -A $c/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen --extra-packages $P -F target/res.apk
rm target/gen/caldanor/app/online/com/R.java
