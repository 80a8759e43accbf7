#!/bin/bash
# Starts the index broker on INDEXBROKERPORT (10001), indexing into the Solr at JETTYIP:JETTYPORT
# (127.0.0.1:8983), logging under /tiam_utility/log/CTJID/in/COLLECTIONANDNODE (node1) with
# LOGGINGLEVEL and TRACINGLEVEL (0 to 3; 2 unless set).
cd "$(dirname "$0")"
install -D -m 644 ib_logging.properties /tiam_utility/config/ib_logging.properties
exec java -Dindexbrokerport="${INDEXBROKERPORT-10001}" -Djettyip="${JETTYIP:-127.0.0.1}" -Djettyport="${JETTYPORT:-8983}" \
	-Dcollectionandnode="${COLLECTIONANDNODE:-node1}" -Dlogginglevel="${LOGGINGLEVEL:-2}" -Dtracinglevel="${TRACINGLEVEL:-2}" \
	-jar target/indexbroker-1.0.jar
