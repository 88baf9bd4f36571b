#!/usr/bin/env bash
# Developer aid for parallel work: copies the working tree to /tmp/NAME-build (keeping that copy's
# target/ between runs) and runs `mvn test` there with every source compiled.
#   bash tools/test-in-copy.sh NAME [maven args, e.g. -Dtest=SignInTest]
set -u
name=$1; shift
src=$(cd "$(dirname "$0")/.." && pwd)
dst=/tmp/$name-build
mkdir -p "$dst"
rsync -a --delete --exclude target --exclude .git "$src/" "$dst/"
cd "$dst"
python3 - <<'PY'
import re
s=open('pom.xml').read()
s=re.sub(r'\s*<exclude>(?!com/android/server/TvoutService)[^<]*</exclude>','',s)
open('pom.xml','w').write(s)
PY
# each copy's stand-in server gets a port of its own, so that copies can run at the same time
port=$((20000 + $(echo "$name" | cksum | cut -d' ' -f1) % 10000))
grep -rl 8765 src/main/assets src/test stubs/server | xargs -r sed -i "s/8765/$port/g"
mvn -B -q test "$@" 2>&1 | grep -v '^\[INFO\]' | tail -80
for f in target/surefire-reports/*.txt; do [ -f "$f" ] && tail -n +1 "$f" | head -60; done
