#!/bin/bash
# 빌드 단계(exec-maven-plugin): AAR 을 풀어 클래스를 target/classes 에 넣고, aapt 로 R 과 리소스 APK 를 만든다.
set -e
T=target; mkdir -p $T/classes $T/r
S=""; P=""
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] || continue
  # aapt v1 은 <id name=…/> 를 모른다.
  [ -f $d/res/values/values.xml ] && sed -i 's|<id name=|<item type="id" name=|g' $d/res/values/values.xml
  S="$S -S $d/res"
  [ -s $d/R.txt ] && P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $S ${P:+--extra-packages ${P#:}} -J $T/r -F $T/res.apk
javac -nowarn -d $T/classes $(find $T/r -name R.java)
