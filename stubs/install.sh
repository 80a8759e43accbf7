#!/bin/bash
# Installs sudo from Debian's packages where it is missing, and the stand-ins of this folder at the
# paths that the policy converter runs them from.
set -e
cd "$(dirname "$0")"
if ! command -v sudo > /dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq sudo > /dev/null
fi
install -D -m 755 mmapplypolicy /usr/lpp/mmfs/bin/mmapplypolicy
install -D -m 755 iam_pm_getid /opt/tivoli/tiam/bin/iam_pm_getid
