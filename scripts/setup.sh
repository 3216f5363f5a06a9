#!/usr/bin/env bash
# Installs what a fresh machine lacks for the build: aapt, Android's framework resources and unzip.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
	apt-get update -qq
	apt-get install -y -qq aapt android-framework-res unzip
fi
