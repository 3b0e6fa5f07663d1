#!/bin/sh
# Makes, once per build, what lets the app reach the stand-in servers (stubs/server) with no code
# change: a hosts file naming every outside host the code calls (STUB_IP, or 127.0.0.1) for -Djdk.net.hosts.file,
# and a TLS key for the servers with a trust store holding its certificate for -Djavax.net.ssl.trustStore.
set -e
d=target/tls
hosts="livetv-api.example sports.example content-service.example content-mirror.example metadata.example
 v3-cinemeta.strem.io rest.opensubtitles.org dl.opensubtitles.org vidsrc.ir cloudorchestranova.com
 stellarconductornexus.com relay-host.example auth.relay-host.example api.example
 announcements-primary.example announcements-backup.example files.example events.example us.i.posthog.com
 media-one.example media-two.example media-three.example iptv.example tv-streams.example
 proxy-1.relay-host.example proxy-2.relay-host.example
 vpn-api.example vpn-nl.example vpn-de.example"
ip=${STUB_IP:-127.0.0.1}
mkdir -p $d
: > $d/hosts.new
for h in $hosts; do echo "$ip $h" >> $d/hosts.new; done
mv $d/hosts.new $d/hosts
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)ip:$ip
# Made again only when the names change.
[ -f $d/trust.p12 ] && [ "$(cat $d/san 2>/dev/null)" = "$san" ] && exit 0
rm -f $d/server.p12 $d/trust.p12 $d/stubs.cer
echo "$san" > $d/san
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -dname CN=stubs -ext "SAN=$san" -validity 3650 \
  -keystore $d/server.p12 -storetype PKCS12 -storepass stubpass -keypass stubpass
keytool -exportcert -alias stubs -keystore $d/server.p12 -storepass stubpass -file $d/stubs.cer
keytool -importcert -noprompt -alias stubs -file $d/stubs.cer -keystore $d/trust.p12 -storetype PKCS12 -storepass stubpass
