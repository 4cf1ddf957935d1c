#!/bin/sh
# Builds the native stand-ins into target/: lib/libCalc.so, lib/libUSBIOX.so, lib/libJNativeCpp.so
# (gcc, non-executable stack), tcc.zip (tcc.exe with mode 755, lib/calc.def, lib/USBIOX.def), and
# bundle/ with the entries the s2 bundle ships: dll/Calc.dll, dll/USBIOX.dll (the same .so files), tcc.zip.
# Called by pom.xml in the compile phase; also runs on its own.
set -eu
cd "$(dirname -- "$0")"
CC=${CC:-gcc}
CFLAGS="-O2 -Wall -Wextra -shared -fPIC -Wl,-z,noexecstack"
mkdir -p target/lib
$CC $CFLAGS -o target/lib/libCalc.so src/calc.c src/chip.c
$CC $CFLAGS -o target/lib/libUSBIOX.so src/usbiox.c src/chip.c
$CC $CFLAGS -o target/lib/libJNativeCpp.so src/jnativecpp.c
rm -f target/tcc.zip
chmod 755 tcc/tcc.exe
(cd tcc && zip -q -X ../target/tcc.zip tcc.exe lib/calc.def lib/USBIOX.def)
mkdir -p target/bundle/dll
cp target/lib/libCalc.so target/bundle/dll/Calc.dll
cp target/lib/libUSBIOX.so target/bundle/dll/USBIOX.dll
cp target/tcc.zip target/bundle/tcc.zip
