#!/usr/bin/env bash
# The start command: does what the native host's installation would. Builds if needed, makes the applet-signing
# and gateway keys once in work/, signs the applet stand-in, starts the gateway stand-in with a new session id
# and runs the host stand-in against it. key=value arguments go to the applet's parameters and win.
# The signer is self-signed and never trusted here: a first launch shows the security warning.
set -eu
cd "$(dirname "$0")/.."
top=$PWD
W=$top/work
mkdir -p "$W/logs"
[ -d target/classes ] || mvn -B -q -DskipTests package
javac -d "$W/classes" -cp target/classes stubs/host/Host.java stubs/gateway/Gateway.java
javac -d "$W/applet" stubs/com/neoteris/NeoterisApplet.java
for key in signer gateway; do
	[ -f "$W/$key.p12" ] || keytool -genkeypair -alias $key -keyalg RSA -dname "CN=TellaLin $key" -validity 3650 -keystore "$W/$key.p12" -storepass changeit
done
jar cf "$W/applet.jar" -C "$W/applet" .
jarsigner -keystore "$W/signer.p12" -storepass changeit "$W/applet.jar" signer > /dev/null
md5=$(keytool -exportcert -alias gateway -keystore "$W/gateway.p12" -storepass changeit | md5sum | cut -d' ' -f1)
dsid=$(od -An -N16 -tx1 /dev/urandom | tr -d ' \n')

rm -f "$W/gateway.port"
java -cp "$W/classes" gateway.Gateway "$W/gateway.p12" changeit "$dsid" > "$W/gateway.port" &
trap "kill $!" EXIT
until [ -s "$W/gateway.port" ]; do sleep 0.2; done

# Save Settings writes the Java trust store: where this user may write the machine's own, a copy in work/ takes it
opts=
jhome=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
if [ -w "$jhome/lib/security/cacerts" ]; then
	if [ ! -d "$W/jdk" ]; then
		cp -as "$jhome" "$W/jdk"
		rm "$W/jdk/lib/security/cacerts"
		cp -L "$jhome/lib/security/cacerts" "$W/jdk/lib/security/cacerts"
	fi
	opts=-Djava.home=$W/jdk
fi
cd "$W"
java $opts -cp "$W/applet.jar:$W/classes:$top/target/classes" host.Host "$dsid" "$W/applet.jar" logs "$top/stubs/images" . \
	neoteris-ivehost=localhost neoteris-cert-md5="$md5" CODEBASE="https://localhost:$(cat gateway.port)/" "$@"
echo "Launcher log in $W/logs/, applet output in $W/tellaLinOut.log"
