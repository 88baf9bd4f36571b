#!/usr/bin/env bash
# Developer aid: compiles every Kotlin and Java source of src/main/java (and stubs/) against the
# class path of the last Maven build, ignoring the exclude lists, and prints the errors.
#   bash tools/javac-check.sh [OUTDIR] > errors.txt      (needs one `mvn compile` run first)
set -u
cd "$(dirname "$0")/.."
out=${1:-/tmp/javac-check-$$}
rm -rf "$out/classes" "$out/kt"; mkdir -p "$out/classes" "$out/kt"
m2=$HOME/.m2/repository/org/jetbrains
cp="target/classes:$(cat target/classpath.txt)"
roots=src/main/java,stubs/src/main/java,target/generated-sources/r
java -Xmx2g -cp "$m2/kotlin/kotlin-compiler/1.9.22/kotlin-compiler-1.9.22.jar:$m2/kotlin/kotlin-stdlib/1.9.22/kotlin-stdlib-1.9.22.jar:$m2/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar:$m2/kotlin/kotlin-script-runtime/1.9.22/kotlin-script-runtime-1.9.22.jar:$m2/annotations/13.0/annotations-13.0.jar" \
  org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -no-stdlib -no-reflect -jvm-target 17 -cp "$cp" \
  -Xjava-source-roots=$roots -d "$out/kt" $(find src/main/java stubs/src/main/java -name '*.kt' 2>/dev/null) 2>&1 | grep -E '^(src|stubs)/.*error:' -A2
find src/main/java stubs/src/main/java target/generated-sources/r -name '*.java' 2>/dev/null | grep -v 'com/android/server/TvoutService' > "$out/sources.txt"
javac -proc:none -nowarn -encoding UTF-8 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW \
  -cp "$out/kt:$cp" -d "$out/classes" @"$out/sources.txt" 2>&1 | grep -E '^(src|stubs)/.*error:' -A2
