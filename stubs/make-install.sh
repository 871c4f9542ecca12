#!/bin/sh
# Lays out a sample install of the updated application in the directory given, to run the updater
# on: the stand-ins beside this script, reptman.ini, an empty outbox/, lib/client.jar with two
# entries and, in patch/, patch1.jar with a new client/version.txt, a propatch.lst line that puts
# it into client.jar, and scheduler.rtp (a tar) holding scheduler.dat for bin/.
set -e
if [ $# -ne 1 ]; then
	echo "Usage: make-install.sh <install dir>" >&2
	exit 1
fi
stubs=$(cd "$(dirname "$0")" && pwd)
jar=${JAVA_HOME:+$JAVA_HOME/bin/}jar
mkdir -p "$1"
cd "$1"
mkdir -p bin lib outbox patch
cp "$stubs/bin/rmApp" "$stubs/bin/loader" "$stubs/bin/patch" bin/
cp "$stubs/Client" .
chmod +x bin/rmApp bin/loader bin/patch Client
echo "Version=3.0.1" > reptman.ini
tmp=$(mktemp -d)
mkdir -p "$tmp/old/client" "$tmp/new/client"
echo "client 1.0" > "$tmp/old/client/version.txt"
echo "Sample client" > "$tmp/old/client/readme.txt"
echo "client 1.1" > "$tmp/new/client/version.txt"
echo "scheduler 2.0" > "$tmp/scheduler.dat"
"$jar" cf lib/client.jar -C "$tmp/old" client
"$jar" cf patch/patch1.jar -C "$tmp/new" client/version.txt
echo "patch1.jar!client/version.txt|client.jar!client/version.txt|client version 1.1" > patch/propatch.lst
tar -cf patch/scheduler.rtp -C "$tmp" scheduler.dat
rm -rf "$tmp"
