#!/usr/bin/env bash
# Runs a command with the stand-ins of stubs/ up, then stops them: the cloud server
# (CloudServer.java) on 127.0.0.1:19984, and Debian's tinyproxy, the private route, on
# 127.0.0.1:18458, which resolves the cloud's names through stubs/hosts in a mount namespace of
# its own. Usage, from anywhere: bash stubs/serve.sh COMMAND...
set -u
cd "$(dirname "$0")/.."
java stubs/CloudServer.java & server=$!
unshare -m sh -c 'mount --bind stubs/hosts /etc/hosts && exec tinyproxy -d -c stubs/tinyproxy.conf' & proxy=$!
trap 'kill $server $proxy 2>/dev/null' EXIT
for port in 19984 18458; do
  for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.5; done
done
"$@"
