#!/bin/bash
# Runs the policy converter, PolicyConverter DIR [-r|-R], from this folder, which holds its schemas,
# after installing its logging configuration and the stand-ins in ../stubs. Exits with its code.
[ $# -ge 1 ] && set -- "$(realpath -m -- "$1")" "${@:2}"
cd "$(dirname "$0")"
bash ../stubs/install.sh || exit
install -D -m 644 pm_logging.properties /tiam_utility/config/pm_logging.properties
exec java -jar target/policymanager-1.0.jar "$@"
