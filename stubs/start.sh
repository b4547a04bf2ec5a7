#!/usr/bin/env bash
# Starts the relay replacement or the stand-in game client with the mod, both with the settings in stubs/relay/
# (the hosts file that points relay.moa.example at this machine, and the relay's keystore as key and trust store).
# Usage: stubs/start.sh relay [PORT]
#        stubs/start.sh client --username NAME --uuid HEX32 --accessToken TOKEN --gameDir DIR
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
case "${1:-}" in
  relay) main=relay.RelayServer ;;
  client) main=net.minecraft.client.main.Main ;;
  *) echo "usage: $0 relay [PORT] | client --username NAME --uuid HEX32 --accessToken TOKEN --gameDir DIR" >&2; exit 2 ;;
esac
shift
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME
(cd "$root" && mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2)
settings="$root/stubs/relay"
exec "$JAVA_HOME/bin/java" -Djdk.net.hosts.file="$settings/hosts" \
  -Djavax.net.ssl.keyStore="$settings/relay.p12" -Djavax.net.ssl.keyStorePassword=moa-relay \
  -Djavax.net.ssl.trustStore="$settings/relay.p12" -Djavax.net.ssl.trustStorePassword=moa-relay \
  -Djava.awt.headless=true -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" "$main" "$@"
