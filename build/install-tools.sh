#!/bin/bash
# Installs what the build needs from Debian's packages when it is missing: aapt makes R and the
# resource apk, android-framework-res gives it the framework resources to link against.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
