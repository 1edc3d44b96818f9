#!/bin/bash
# Resource step of the build, run by Maven: unpacks the AARs that Maven copied to target/aar, puts
# their classes beside the app's, and has Debian's aapt make target/app.apk and the libraries' R
# classes (target/r) from the app's, Capacitor's and the AARs' res.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -qo $aar -d $dir && unzip -qo $dir/classes.jar -d classes
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
  if [ -d $dir/res ]; then
    # Debian's aapt takes ids only as <item type="id">.
    find $dir/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S $dir/res)
  fi
done
rm -rf assets r && mkdir -p assets r && cp -r $cap/assets/. ../src/main/assets/. assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A assets -J r -F app.apk \
  --extra-packages $packages
# The app's R is the committed one.
rm r/com/dalralor/empire/R.java
