#!/usr/bin/env bash
# Starts HiTool (built by `mvn -B verify` or `mvn -B package`) on Equinox from dist/target/hitool/plugins.
# The install folder dist/target/hitool is the OSGi install area and the working directory (it holds Resources/).
# Runs on $DISPLAY when it is set, under xvfb-run otherwise. Extra arguments go to Eclipse (e.g. -application ID).
# env: JAVA (default java), VMARGS (extra JVM arguments, e.g. -Dkey=value settings),
#      HITOOL_EXTRA_PLUGINS (a folder of more bundles, used by the tests), HITOOL_WORKSPACE (default: <install>/workspace)
# e.g. HiTraining on the stand-in board (after `python3 stubs/board/standin_board.py --tftp-port 6969`, see README):
#      VMARGS="-Dhitool.device=DemoChip -Dhitool.serial.port=/tmp/hitool-board -Dhitool.tftp.port=6969" ./run.sh
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
INSTALL=$HERE/dist/target/hitool
PLUGINS=$INSTALL/plugins
JAVA=${JAVA:-java}
[ -d "$PLUGINS" ] || { echo "no $PLUGINS: build first (mvn -B verify)" >&2; exit 1; }
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1280x800x24" "$0" "$@"
fi

# osgi.bundles: every jar with a Bundle-SymbolicName, except the framework itself
EXTRA=${HITOOL_EXTRA_PLUGINS:+$(cd "$HITOOL_EXTRA_PLUGINS" && pwd)}
entries=(); FW=; LAUNCHER=
for jar in "$PLUGINS"/*.jar ${EXTRA:+"$EXTRA"/*.jar}; do
  mf=$(unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -e ':a;N;$!ba;s/\n //g') || true
  bsn=$(printf '%s\n' "$mf" | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p' | tr -d ' ')
  [ -z "$bsn" ] && continue
  case "$bsn" in
    org.eclipse.osgi) FW=$jar; continue ;;
    org.eclipse.equinox.launcher) LAUNCHER=$jar; continue ;;
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) suffix='@2:start' ;;
    org.eclipse.core.runtime) suffix='@start' ;;
    # the platform registers its services (IDeviceManager, IHisiLogManager) before any plug-in asks for them
    com.obvelin.huawei.platform) suffix='@start' ;;
    *) suffix='' ;;
  esac
  entries+=("reference:file:$jar$suffix")
done
[ -n "$FW" ] && [ -n "$LAUNCHER" ] || { echo "org.eclipse.osgi or equinox.launcher jar not found in $PLUGINS" >&2; exit 1; }
IFS=,; BUNDLES="${entries[*]}"; unset IFS

CONF=$INSTALL/configuration
rm -rf "$CONF"; mkdir -p "$CONF"
# libusb-java-lib (Debian) puts libusbJava.so in /usr/lib; on x86_64 libusb-java loads it as usbJava64
mkdir -p "$CONF/native"; ln -s /usr/lib/libusbJava.so "$CONF/native/libusbJava64.so"
cat > "$CONF/config.ini" <<INI
osgi.bundles=$BUNDLES
osgi.bundles.defaultStartLevel=4
osgi.compatibility.bootdelegation=true
osgi.install.area=file:$INSTALL/
eclipse.product=com.obvelin.huawei.platform.product
INI

cd "$INSTALL"
# the chip stand-in's register file, shared by the program and the helper programs it starts
export HITOOL_CHIP_FILE=${HITOOL_CHIP_FILE:-$INSTALL/chip.txt}
# shellcheck disable=SC2086
exec "$JAVA" -Dosgi.framework="file:$FW" -Djava.library.path="$INSTALL/lib:$CONF/native:/usr/lib" ${VMARGS:-} -jar "$LAUNCHER" -install "$INSTALL" -configuration "$CONF" -data "${HITOOL_WORKSPACE:-$INSTALL/workspace}" \
     -consoleLog -clean -product com.obvelin.huawei.platform.product "$@"
