#!/usr/bin/env bash
# Builds the native stand-ins (stubs/native/*.c) into BUILD_DIR/native/lib<Name>.so, named as the
# Java side's System.loadLibrary calls ask for them. Usage: build.sh BUILD_DIR JAVA_HOME
set -e
out="$1/native"; jh="$2"; [ -d "$jh/include" ] || jh="$(dirname "$jh")"
mkdir -p "$out"
cd "$(dirname "$0")"
for pair in equalizer:Equalizer comp:Comp reverb:Reverb utility:Utility oboeloopback:oboeloopback; do
  src="${pair%%:*}.c"; lib="$out/lib${pair##*:}.so"
  if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ] || [ effect_common.h -nt "$lib" ]; then
    gcc -O2 -shared -fPIC -I"$jh/include" -I"$jh/include/linux" -o "$lib" "$src" -lm
  fi
done
