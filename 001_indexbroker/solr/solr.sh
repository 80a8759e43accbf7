#!/bin/bash
# Starts (start) or stops (stop) the Solr server that the index broker indexes into: Solr 3.6.2 with
# Solr Cell in Jetty 8, on JETTY_HOST (127.0.0.1) and JETTY_PORT (8983), with the one core core0,
# whose connectionCore is /solr/core0. Its log is target/solr.log beside this script.
set -e
cd "$(dirname "$0")"
host=${JETTY_HOST:-127.0.0.1}
port=${JETTY_PORT:-8983}
case "$1" in
start)
	mvn -B -q package
	java -Djetty.host="$host" -Djetty.port="$port" -Dsolr.solr.home=home -cp target/jetty-runner.jar \
		org.mortbay.jetty.runner.Runner --config jetty.xml --path /solr target/solr.war > target/solr.log 2>&1 &
	echo $! > target/solr.pid
	# Jetty opens its port once the core is loaded.
	for i in $(seq 60); do
		(exec 3<> "/dev/tcp/$host/$port") 2> /dev/null && exit 0
		kill -0 "$(cat target/solr.pid)" 2> /dev/null || break
		sleep 1
	done
	echo "Solr did not start, see $PWD/target/solr.log" >&2
	exit 1 ;;
stop)
	if [ -f target/solr.pid ]; then
		kill "$(cat target/solr.pid)" 2> /dev/null || true
		rm target/solr.pid
	fi ;;
*)
	echo "usage: solr.sh start|stop" >&2
	exit 2 ;;
esac
