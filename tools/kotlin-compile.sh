#!/usr/bin/env bash
# Compiles the Kotlin sources of src/main/java into target/classes (or the folder given second),
# with the Java sources as Java source roots. Called by Maven (pom.xml, execution kotlin) with the
# compile class path; the compiler jars are copied to target/kotlinc by the dependency plugin. (The
# kotlin-maven-plugin could not see the AAR classes unpacked into target/classes from inside Maven;
# the same compiler run as its own process does.)
set -euo pipefail
cd "$(dirname "$0")/.."
# the compile class path, kept for tools/javac-check.sh and the README's stand-in server command
[[ -z ${2:-} ]] && echo "$1" > target/classpath.txt
sources=$(find src/main/java stubs/src/main/java -name '*.kt' 2>/dev/null)
[[ -z $sources ]] && exit 0
java -Xmx2g -cp "$(echo target/kotlinc/*.jar | tr ' ' ':')" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -nowarn -no-stdlib -no-reflect -jvm-target 17 -cp "$1" \
  -Xjava-source-roots=src/main/java,stubs/src/main/java,target/generated-sources/r \
  -d "${2:-target/classes}" $sources
