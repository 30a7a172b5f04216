#!/usr/bin/env bash
# Lays out a Windows-like folder DIR to run the scheduler in: DIR/WinTVCap_GUI.set with path=<DIR>/C:,
# the folder DIR/C:/resources, and the stand-in jt.exe as the file "C:\resources\jt.exe" in DIR
# (on Linux one file name, where the program looks for it).
# Usage: stubs/setup.sh DIR
set -e
mkdir -p "$1/C:/resources"
dir=$(cd "$1" && pwd)
cp "$(dirname "$0")/jt.exe" "$dir/C:\\resources\\jt.exe"
cat >"$dir/WinTVCap_GUI.set" <<SETTINGS
path=$dir/C:
applications=wintv2k,gbrecord
SETTINGS
