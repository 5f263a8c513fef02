#!/usr/bin/env bash
# Compiles the sources at once, whatever else fails, and reports the errors per file.
#   build/report.sh [EXCLUDES]   EXCLUDES: a list like build/excluded.txt (default: build/copies.txt,
#                                the older copies alone, so that everything else is compiled)
# Needs one `mvn -q generate-sources` first (library classes, R, classpath); reruns the resource step
# itself so that new resources show. Output (in \$REPORT_DIR, default target/report): errors.txt and
# per-file.txt, the count of errors per file.
set -u
cd "$(dirname "$0")/.."
base=$PWD
excludes=${1:-build/copies.txt}
out=$(mktemp -d "${TMPDIR:-/tmp}/report.XXXXXX")
trap 'rm -rf "$out"' EXIT
report=${REPORT_DIR:-target/report}
mkdir -p "$report"
[ -f target/classpath.txt ] || { echo "run 'mvn -q generate-sources' first" >&2; exit 2; }
(flock 9; python3 build/prepare.py --resources-only) 9>target/prepare.lock \
  || echo "report: the resources do not compile (above); the R of the last good run is used" >&2
python3 - "$base" "$excludes" "$out/src" <<'EOF'
import os, shutil, sys
base, excludes, dst = sys.argv[1:]
skip = set(l.split('#', 1)[0].strip().lstrip('/') for l in open(os.path.join(base, excludes)))
src = os.path.join(base, 'src', 'main', 'java')
for root, _, files in os.walk(src):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), src)
        if rel not in skip and f.endswith(('.java', '.kt')):
            os.makedirs(os.path.dirname(os.path.join(dst, rel)), exist_ok=True)
            shutil.copy(os.path.join(root, f), os.path.join(dst, rel))
EOF
cp -r stubs/. "$out/src/" 2>/dev/null
cp=$base/target/lib-classes:$(cat target/classpath.txt)
kcp=$(find ~/.m2/repository/org/jetbrains/kotlin/kotlin-compiler-embeddable/2.2.21 ~/.m2/repository/org/jetbrains/kotlin/kotlin-stdlib/2.2.21 \
  ~/.m2/repository/org/jetbrains/kotlin/kotlin-script-runtime/2.2.21 ~/.m2/repository/org/jetbrains/kotlin/kotlin-daemon-embeddable/2.2.21 \
  ~/.m2/repository/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0 ~/.m2/repository/org/jetbrains/annotations/13.0 \
  ~/.m2/repository/org/jetbrains/kotlin/kotlin-reflect/1.6.10 -name '*.jar' ! -name '*sources*' 2>/dev/null | paste -sd:)
mkdir -p "$out/kt" "$out/classes"
# .kt files apart, so that a directory handed to kotlinc for the Java sources holds no Kotlin
(cd "$out/src" && find . -name '*.kt' | while read -r f; do mkdir -p "$out/ktsrc/$(dirname "$f")"; mv "$f" "$out/ktsrc/$f"; done)
kts=$(find "$out/ktsrc" -name '*.kt' 2>/dev/null)
: > "$out/kotlin.txt"
# kotlinc writes nothing when any file fails: leave the failing .kt files out until the rest compiles,
# so that javac sees the Kotlin classes that do compile; the errors of the first round are reported.
for round in $(seq 1 14); do
  [ -n "$kts" ] || break
  java -cp "$kcp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 -nowarn \
    -cp "$cp" -d "$out/kt" $kts "$out/src" > "$out/k$round.txt" 2>&1 && break
  [ "$round" = 1 ] && cp "$out/k1.txt" "$out/kotlin.txt"
  bad=$(grep -oE '^(e: )?(file://)?[^ :]+\.kt' "$out/k$round.txt" | sed -E 's/^(e: )?(file:\/\/)?//' | sort -u)
  [ -n "$bad" ] || break
  kts=$(for f in $kts; do echo "$bad" | grep -qxF "$f" || echo "$f"; done)
  rm -rf "$out/kt"; mkdir -p "$out/kt"
done
find "$out/src" -name '*.java' > "$out/java-files.txt"
javac -nowarn -encoding UTF-8 --release 17 -proc:none -XDshould-stop.ifError=FLOW -Xmaxerrs 100000 \
  -cp "$out/kt:$cp" -d "$out/classes" @"$out/java-files.txt" > "$out/javac.txt" 2>&1
cat "$out/kotlin.txt" "$out/javac.txt" 2>/dev/null | sed "s|$out/src/||g; s|$out/ktsrc/||g; s|file://||g" > "$report/errors.txt"
grep -oE '^(e: )?[^ :]+\.(java|kt)(:[0-9]+)+:? (error)?' "$report/errors.txt" | sed -E 's/^e: //; s/:[0-9].*//' \
  | sort | uniq -c | sort -rn > "$report/per-file.txt"
echo "files with errors: $(wc -l < "$report/per-file.txt"); errors: $(awk '{s+=$1} END {print s+0}' "$report/per-file.txt")"
echo "per file: $report/per-file.txt; messages: $report/errors.txt"
