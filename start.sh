#!/usr/bin/env bash
# Starts the server stand-in and the app in MicroEmulator's window; run `mvn -B package` first.
#   bash start.sh         over HTTP, with target/zt.jad
#   bash start.sh https   over HTTPS, with a personalized jar that carries the stand-in's tls.bin
set -euo pipefail
cd "$(dirname "$0")"
mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# The phone's file system (MicroEmulator's, under user.home) with its photos and recordings folders.
mkdir -p phone/.microemulator/filesystem/c/photos phone/.microemulator/filesystem/c/recordings
server=(java -cp target/test-classes:target/classes standin.Server)
if [ "${1:-}" = https ]; then
  rm -f phone/tls/tls.bin
  "${server[@]}" --port 18443 --tls phone/tls &
  while [ ! -f phone/tls/tls.bin ]; do sleep 0.2; done
  cp target/zt.jar phone/zt-tls.jar
  jar uf phone/zt-tls.jar -C phone/tls tls.bin
  sed -e 's|^ZT-Server: .*|ZT-Server: https://127.0.0.1:18443|' -e 's|^MIDlet-Jar-URL: .*|MIDlet-Jar-URL: zt-tls.jar|' \
    target/zt.jad > phone/zt-tls.jad
  jad=phone/zt-tls.jad
  jar=phone/zt-tls.jar
else
  "${server[@]}" --port 18080 &
  jad=target/zt.jad
  jar=target/zt.jar
fi
trap 'kill $!' EXIT
java -Duser.home="$PWD/phone" -Dsupports.audio.capture=true -Dsupports.video.capture=true \
  -Dfileconn.dir.photos=file:///c/photos/ -Dfileconn.dir.recordings=file:///c/recordings/ \
  -cp "target/zt-device.jar:$(cat target/classpath.txt)" \
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --appclasspath "$jar" zt.ZapTijolo --propertiesjad "$jad"
