#!/bin/bash
# Builds both programs and runs all their tests. Installs what the tests need (sudo, the stand-ins
# in stubs/, both logging configurations), and starts Solr for the index broker's tests, then stops it.
set -e
cd "$(dirname "$0")"
bash stubs/install.sh
install -D -m 644 001_indexbroker/ib_logging.properties /tiam_utility/config/ib_logging.properties
install -D -m 644 002_policymanager/pm_logging.properties /tiam_utility/config/pm_logging.properties
trap 'bash 001_indexbroker/solr/solr.sh stop' EXIT
bash 001_indexbroker/solr/solr.sh start
mvn -B package
