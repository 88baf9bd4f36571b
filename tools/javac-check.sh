#!/usr/bin/env bash
# Developer aid: compiles every Kotlin and Java source of src/main/java (and stubs/) against the
# class path of the last Maven build (TvoutService aside, see tools/vendor-check.sh) and prints the errors.
#   bash tools/javac-check.sh [OUTDIR] > errors.txt      (needs one `mvn compile` run first)
set -u
cd "$(dirname "$0")/.."
out=${1:-/tmp/javac-check-$$}
rm -rf "$out/classes" "$out/kt"; mkdir -p "$out/classes" "$out/kt"
cp="target/classes:$(cat target/classpath.txt)"
bash tools/kotlin-compile.sh "$cp" "$out/kt" 2>&1 | grep -E '^(src|stubs)/.*error:' -A2
find src/main/java stubs/src/main/java target/generated-sources/r -name '*.java' 2>/dev/null | grep -v 'com/android/server/TvoutService' > "$out/sources.txt"
javac -proc:none -nowarn -encoding UTF-8 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW \
  -cp "$out/kt:$cp" -d "$out/classes" @"$out/sources.txt" 2>&1 | grep -E '^(src|stubs)/.*error:' -A2
