#!/usr/bin/env bash
# Run by Maven after copy-dependencies: the AARs' classes and R classes go to target/classes, resources to target/app.ap_.
set -e
cd target
rm -rf aar-x && mkdir -p aar-x/res/values gen classes
packages=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
# aapt 1 can't compile the AARs' res/: their R classes get their ids alone.
{ echo '<resources>'; awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' aar-x/*/R.txt | sort -u; echo '</resources>'; } \
  > aar-x/res/values/ids.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S aar-x/res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm gen/com/example/a999spin/R.java # the app's R is the one in src/main/java
javac -d classes $(find gen -name R.java)
