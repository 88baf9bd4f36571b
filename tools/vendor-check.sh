#!/usr/bin/env bash
# Compile-only check of com/android/server/TvoutService.java, a Samsung device's system service that
# nothing in the app starts. It needs that firmware's own classes and resource ids: stand-ins under
# stubs/vendor (android.hardware.Tvout, com.android.internal.R with the firmware's strings). They are
# compiled to target/vendor-check only, so that the app's class path keeps android-all's real
# com.android.internal.R. Called by Maven (pom.xml, execution vendor-check) with the class path.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/vendor-check; mkdir -p target/vendor-check
javac -proc:none -nowarn -encoding UTF-8 -d target/vendor-check -cp "$1" \
  $(find stubs/vendor -name '*.java') src/main/java/com/android/server/TvoutService.java
