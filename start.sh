#!/bin/bash
# Starts the plug-in in a real Eclipse 4.26 IDE workbench: Debian's Eclipse bundles (WST XML editor
# included) plus a few exact-version Maven Central jars, the plug-in bundle built by 001_cern, the
# stand-in services the jobs need, and every setting pointing at this machine. Under Xvfb when no
# DISPLAY is set.
#
# Usage: ./start.sh [setup|build|services|config|run|waitup|shot|stop|all]   (default: all)
#   setup     installs the Debian packages and Maven jars of the Eclipse host (as root)
#   build     builds the project and the plug-in bundle (001_cern/target/fesa-plugin-<version>.jar)
#   services  starts the configuration-database stand-in server and PostgreSQL (controls database)
#   config    writes the Eclipse configuration (config.ini listing every bundle)
#   run       starts the workbench;  waitup  waits for its window;  shot  takes a screenshot
#   stop      stops the workbench, Xvfb and the stand-in server started here
# Environment: ECLIPSE_DIR (work folder, default target/eclipse), DISPLAY (else Xvfb on :$DISPLAY_NUM,
# default 91), ECLIPSE_VMARGS (extra -D settings), ECLIPSE_ARGS.
# Files: $ECLIPSE_DIR/ws (workspace; its log ws/.metadata/.log), run.log, shot.png, configdb/ (server data),
#        secure_storage (credentials entered in the workbench), stubs-state/ (what the stand-in programs record).
set -e
ROOT=$(cd "$(dirname "$0")" && pwd)
H=${ECLIPSE_DIR:-$ROOT/target/eclipse}; mkdir -p "$H"
M2=${M2:-$HOME/.m2/repository}
ARCH=$(uname -m)                     # x86_64 | aarch64
CFG=$H/cfg; WS=$H/ws
VERSION=1.0.0
PLUGIN=$ROOT/001_cern/target/fesa-plugin-$VERSION.jar
SETTINGS=$ROOT/002_control/src/main/resources/fesa-settings.properties
CONFIGDB_PORT=18480
step=${1:-all}

APT_PKGS="libequinox-launcher-java libeclipse-ui-ide-application-java libeclipse-ui-navigator-resources-java
 libeclipse-wst-xml-ui-java libeclipse-wst-validation-ui-java libeclipse-debug-ui-java libeclipse-search-java
 libeclipse-emf-edit-java libeclipse-emf-ecore-change-java libeclipse-ui-console-java libeclipse-ui-browser-java
 libeclipse-e4-ui-swt-gtk-java libeclipse-ui-themes-java libequinox-security-ui-java libequinox-event-java
 libfelix-scr-java libcommons-jxpath-java libservlet-api-java libjna-java libjna-platform-java libicu4j-java
 libbatik-java libxmlgraphics-commons-java libxerces2-java libxml-commons-external-java
 libeclipse-wst-xsd-core-java libeclipse-xsd-java libwebkit2gtk-4.0-37
 libhttpclient-java libxalan2-java libxz-java libgtk-3-0 xvfb x11-utils xdotool imagemagick xterm xdg-utils
 maven openjdk-17-jdk-headless postgresql"
MVN_GAVS="org.eclipse.platform:org.eclipse.swt:3.122.0
 org.eclipse.platform:org.eclipse.swt.gtk.linux.$ARCH:3.122.0
 org.eclipse.platform:org.eclipse.osgi.util:3.7.100
 org.osgi:org.osgi.service.prefs:1.1.2 org.osgi:org.osgi.util.promise:1.2.0 org.osgi:org.osgi.util.function:1.2.0
 org.osgi:org.osgi.service.event:1.4.1 org.osgi:org.osgi.service.device:1.1.1 org.osgi:org.osgi.service.component:1.5.0
 org.osgi:org.osgi.service.cm:1.6.1 org.osgi:org.osgi.service.metatype:1.4.1 org.osgi:org.osgi.service.provisioning:1.2.0
 org.osgi:org.osgi.service.upnp:1.2.1 org.osgi:org.osgi.service.useradmin:1.1.1 org.osgi:org.osgi.service.wireadmin:1.0.2
 org.osgi:org.osgi.util.measurement:1.0.2 org.osgi:org.osgi.util.position:1.0.1 org.osgi:org.osgi.util.xml:1.0.2
 org.bouncycastle:bcprov-jdk18on:1.72 org.bouncycastle:bcpg-jdk18on:1.72 org.bouncycastle:bcutil-jdk18on:1.72"

m2jar() { local g=${1%%:*} r=${1#*:}; local a=${r%%:*} v=${r#*:}; echo "$M2/${g//.//}/$a/$v/$a-$v.jar"; }

# wrap BSN VERSION OUT.jar IN.jar...: an OSGi bundle embedding plain jars and exporting their packages
wrap() {
  python3 - "$@" <<'EOF'
import sys, zipfile, os
bsn, ver, out = sys.argv[1:4]; ins = sys.argv[4:]
pkgs = set()
for j in ins:
    with zipfile.ZipFile(j) as z:
        pkgs.update(n.rsplit('/', 1)[0].replace('/', '.') for n in z.namelist()
                    if n.endswith('.class') and '/' in n and not n.startswith('META-INF/'))
mv = '.'.join((ver.split('.') + ['0', '0'])[:3])
def fold(k, v):
    s = k + ': ' + v; lines = [s[:70]]; s = s[70:]
    while s: lines.append(' ' + s[:69]); s = s[69:]
    return '\n'.join(lines)
exports = ','.join(f'{p};version="{mv}"' for p in sorted(pkgs) if not p.startswith(('java.', 'javax.', 'org.w3c.', 'org.xml.')))
hdr = [('Manifest-Version', '1.0'), ('Bundle-ManifestVersion', '2'), ('Bundle-SymbolicName', bsn), ('Bundle-Version', ver),
       ('Bundle-Name', 'wrapped ' + bsn), ('Bundle-ClassPath', '.,' + ','.join('lib/' + os.path.basename(j) for j in ins)),
       ('Export-Package', exports), ('DynamicImport-Package', '*')]
with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
    z.writestr('META-INF/MANIFEST.MF', '\n'.join(fold(k, v) for k, v in hdr) + '\n\n')
    for j in ins: z.write(os.path.realpath(j), 'lib/' + os.path.basename(j))
EOF
}

setup() {
  apt-get install -y -q $APT_PKGS >$H/apt-setup.log 2>&1 \
    || { apt-get update -q >/dev/null && apt-get install -y -q $APT_PKGS >$H/apt-setup.log 2>&1; }
  for g in $MVN_GAVS; do
    [ -f "$(m2jar $g)" ] || mvn -q dependency:get -Dartifact=$g -Dtransitive=false >>$H/mvn-setup.log 2>&1
  done
  # Plain Debian jars that Eclipse bundles require by bundle name
  mkdir -p $H/wrapped
  J=/usr/share/java
  wrap org.apache.batik.css 1.16.0 $H/wrapped/org.apache.batik.css_1.16.0.jar \
    $J/batik-css.jar $J/batik-util.jar $J/batik-shared-resources.jar $J/batik-i18n.jar $J/batik-constants.jar \
    $J/batik-ext.jar $J/xmlgraphics-commons.jar
  wrap org.apache.xerces 2.12.0 $H/wrapped/org.apache.xerces_2.12.0.jar $J/xercesImpl.jar
  echo "Eclipse host installed"
}

build() {
  (cd $ROOT && { mvn -B -q -o install -DskipTests || mvn -B -q install -DskipTests; })
  echo "plug-in $PLUGIN"
}

services() {
  # Configuration-database stand-in server, on the port of the settings' default URLs
  if ! (exec 3<>/dev/tcp/localhost/$CONFIGDB_PORT) 2>/dev/null; then
    mkdir -p $H/configdb
    setsid java -cp $ROOT/stubs/target/fesa-stubs-$VERSION.jar:$(m2jar org.json:json:20240303) \
      stubs.configdb.ConfigDbServer $CONFIGDB_PORT $H/configdb </dev/null >$H/configdb.log 2>&1 &
    echo $! > $H/configdb.pid
    echo "config-db stand-in server on port $CONFIGDB_PORT (pid $!, data $H/configdb)"
  else
    echo "config-db stand-in server already listening on port $CONFIGDB_PORT"
  fi
  # Controls database: Debian's PostgreSQL, with the user, database and view of the settings' defaults
  ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1 || $ROOT/stubs/controlsdb/start.sh
}

config() {
  mkdir -p $CFG $H/plugins
  # A copy, so that rebuilding the project does not change the jar under the running workbench
  cp $PLUGIN $H/plugins/cern.fesa.plugin_$VERSION.jar
  rm -rf $CFG/org.eclipse.osgi $CFG/org.eclipse.core.runtime $CFG/org.eclipse.equinox.app $CFG/*.log
  list=$H/bundles.txt; : > $list
  for j in /usr/lib/eclipse/plugins/*.jar; do
    case "$(basename $j)" in
      org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) continue;;   # framework / launcher are not bundles to install
      org.eclipse.swt*) continue;;                                      # Debian's SWT says 3.114.100: too old
      org.eclipse.equinox.console_*) continue;;                         # Debian's gogo 0.16 is outside its [1,2) range
    esac
    readlink -f $j >> $list
  done
  for g in $MVN_GAVS; do m2jar $g >> $list; done
  J=/usr/share/java
  for j in $J/org.apache.felix.scr.jar $J/atinject-jsr330-api.jar $J/geronimo-annotation-1.3-spec.jar \
           $J/commons-jxpath.jar $J/servlet-api.jar $J/icu4j.jar $J/xml-apis-ext.jar $J/jna.jar $J/jna-platform.jar \
           $J/xz.jar $J/httpclient.jar $J/httpcore.jar $J/commons-logging.jar $J/commons-codec.jar \
           $H/wrapped/*.jar $H/plugins/cern.fesa.plugin_$VERSION.jar; do
    readlink -f $j >> $list
  done
  B=""
  while read -r r; do
    sn=$(unzip -p "$r" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^; ]*\).*/\1/p')
    st=""
    case "$sn" in
      org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) st="@2:start";;
      org.eclipse.core.runtime) st="@start";;
    esac
    B="$B,reference:file:$r$st"
  done < $list
  {
    echo "osgi.bundles=${B#,}"
    echo "osgi.bundles.defaultStartLevel=4"
    echo "osgi.framework=file:$(readlink -f /usr/share/java/eclipse-osgi.jar)"
    echo "eclipse.application=org.eclipse.ui.ide.workbench"
    echo "osgi.instance.area.default=file:$WS"
    echo "eclipse.p2.data.area=@config.dir/p2"
    echo "osgi.checkConfiguration=true"
  } > $CFG/config.ini
  echo "config.ini with $(wc -l < $list) bundles"
}

# -D<key>=<value> for every setting whose default is relative to ${user.dir} (a module folder, so
# ${user.dir}/.. is the project root), with the absolute paths of this project
settings() {
  sed -n 's/^\([a-zA-Z0-9_.-]*\)=\(.*\${user\.dir}.*\)$/\1=\2/p' $SETTINGS | while IFS= read -r line; do
    line=${line//\$\{user.dir\}\/../$ROOT}
    echo "-D${line//\$\{user.dir\}/$ROOT/001_cern}"
  done
}

run() {
  if [ -z "$DISPLAY" ]; then
    export DISPLAY=:${DISPLAY_NUM:-91}
    if ! xdpyinfo >/dev/null 2>&1; then
      setsid Xvfb $DISPLAY -screen 0 1400x900x24 -nolisten tcp </dev/null >$H/xvfb.log 2>&1 &
      echo $! > $H/xvfb.pid; sleep 1
    fi
  fi
  echo $DISPLAY > $H/display
  mkdir -p $WS
  # The secure storage (credentials) of this work folder, with its master password in a file instead
  # of a prompt
  [ -f $H/secure_storage.password ] || head -c 24 /dev/urandom | base64 > $H/secure_storage.password
  # The programs the code runs by name, and the folder where their stand-ins keep state
  export PATH=$ROOT/stubs/bin:$PATH FESA_STUBS_STATE=$H/stubs-state
  export GDK_BACKEND=x11 NO_AT_BRIDGE=1
  date +%s.%N > $H/start.ts
  mapfile -t SET < <(settings)
  cd $H
  # The deployment-system registry that releases write: a copy in the work folder
  [ -d $H/binary-repository ] || cp -r $ROOT/stubs/framework/binary-repository $H/
  SET+=("-Drelease.deployment.registry=$H/binary-repository/db_structure.xml"
        "-Drelease.deployment.fec.configuration=$H/binary-repository/fec_configuration_base.xml")
  setsid bash -c 'echo $$ > java.pid; exec "$@"' java java -Xmx1g -Dosgi.requiredJavaVersion=17 "${SET[@]}" $ECLIPSE_VMARGS \
       -jar "$(readlink -f /usr/share/java/equinox-launcher.jar)" \
       -configuration file:$CFG/ -data $WS -consoleLog -nosplash -clean \
       -eclipse.keyring $H/secure_storage -eclipse.password $H/secure_storage.password \
       -application org.eclipse.ui.ide.workbench $ECLIPSE_ARGS </dev/null >$H/run.log 2>&1 &
  sleep 1
  echo "eclipse pid $(cat $H/java.pid), display $DISPLAY, log $H/run.log and $WS/.metadata/.log"
}

waitup() {   # waits until the workbench window is mapped
  local t0=$(cat $H/start.ts)
  for i in $(seq 1 480); do
    if DISPLAY=$(cat $H/display) xdotool search --onlyvisible --name '^ws' >/dev/null 2>&1; then
      echo "workbench window up after $(echo "$(date +%s.%N) - $t0" | bc) s"; return 0; fi
    kill -0 $(cat $H/java.pid) 2>/dev/null || { echo "eclipse died; see $H/run.log"; return 1; }
    sleep 0.25
  done; echo "timeout"; return 1
}

shot() { sleep ${1:-2}; import -window root -display $(cat $H/display) $H/shot.png && echo "screenshot $H/shot.png"; }

stop() {
  for p in java configdb xvfb; do
    [ -f $H/$p.pid ] && kill $(cat $H/$p.pid) 2>/dev/null && echo "stopped $p $(cat $H/$p.pid)"
    rm -f $H/$p.pid
    [ $p = java ] && sleep 2
  done
  return 0
}

case $step in
  setup) setup;; build) build;; services) services;; config) config;; run) run;; waitup) waitup;;
  shot) shot;; stop) stop;;
  all) [ -f /usr/share/java/equinox-launcher.jar ] && [ -f "$(m2jar org.eclipse.platform:org.eclipse.swt:3.122.0)" ] \
         && [ -f $H/wrapped/org.apache.xerces_2.12.0.jar ] || setup
       build; services; config; run; waitup;;
  *) echo "usage: $0 [setup|build|services|config|run|waitup|shot|stop|all]"; exit 2;;
esac
