#!/usr/bin/env bash
# Puts the G6 5.1.1 browser bundle and its licence into the directory given (the dashboard's
# web/vendor), taken from the npm package @antv/g6. Nothing is done when both files are there.
set -euo pipefail
out=$1
[ -s "$out/g6-5.1.1.min.js" ] && [ -s "$out/G6-LICENSE.txt" ] && exit 0
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
(cd "$tmp" && npm pack --silent --prefer-offline @antv/g6@5.1.1 >/dev/null)
tar -xzf "$tmp/antv-g6-5.1.1.tgz" -C "$tmp" package/dist/g6.min.js package/LICENSE
echo "3e091a94fd08994a383ff34bfba256bb8e382e4be4042197a206d2ecc0957331  $tmp/package/dist/g6.min.js" | sha256sum -c --quiet
mkdir -p "$out"
mv "$tmp/package/LICENSE" "$out/G6-LICENSE.txt"
mv "$tmp/package/dist/g6.min.js" "$out/g6-5.1.1.min.js"
