/*
 * Points the log4j log and trace appenders at per-node files and sets the levels of the broker's
 * two loggers from system properties. The appenders are defined in a fixed properties file. Their
 * paths are then rebuilt from templates, with the collectionandnode property placed at %s, so each
 * node writes into its own directory.
 */
package com.ibm.tiam.middleware.indexbroker;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class InLogTrace 
{
	  
	/**
	 * String.format writes the word null in place of %s when collectionandnode is unset.
	 */
	static final String LOG_FILE = "/tiam_utility/log/CTJID/in/%s/logs/ib_log.txt";
	static final String TRACE_FILE = "/tiam_utility/log/CTJID/in/%s/ffdc/ib_trace.txt";
	static final String LOG_FILE_PROPERTIES = "/tiam_utility/config/ib_logging.properties";
	static final String TRACING_LEVEL = "INFO";
	static final String LOGGING_LEVEL = "INFO";
	
	static final String LOGCLASSNAME = InBroker.class.getName();
	/**
	 * Read once, when the class is loaded, so later changes to the property have no effect.
	 */
	static final String tracingLevel = System.getProperty("tracinglevel", TRACING_LEVEL);
	static final String loggingLevel = System.getProperty("logginglevel", LOGGING_LEVEL);
	
	public Logger rootLogger = Logger.getRootLogger();
	public FileAppender logApp;
	public FileAppender traceApp;
	
	public Logger myLogger = Logger.getLogger(LOGCLASSNAME + ".log");
	public Logger myTracer = Logger.getLogger(LOGCLASSNAME + ".trace");
	
	/**
	 * Sets up the log and trace files and levels. main must call it before any
	 * logging.
	 */
	public void configure()
	{
		String nodename = System.getProperty("collectionandnode");
		PropertyConfigurator.configure(LOG_FILE_PROPERTIES);
		// The properties file must attach appenders named IB_LOG and IB_TRACE to the root logger,
		// and both must be FileAppenders. Otherwise the cast throws, or setFile below fails on
		// null.
		logApp = (FileAppender) rootLogger.getAppender("IB_LOG");
		traceApp = (FileAppender) rootLogger.getAppender("IB_TRACE");
		String strLog = String.format(LOG_FILE, nodename);
		logApp.setFile(strLog);
		// activateOptions makes the appender open the file just set; setFile alone does not switch
		// the output.
		logApp.activateOptions();
		String strTrace = String.format(TRACE_FILE, nodename);
		traceApp.setFile(strTrace); 
		traceApp.activateOptions();
		
		// An unset logginglevel or tracinglevel property reads as INFO. Values other than 0 to 3
		// keep the level from the properties file.
		if(loggingLevel.compareToIgnoreCase("0") == 0){
                     myLogger.setLevel(Level.OFF);
        }
        if(loggingLevel.compareToIgnoreCase("1") == 0){
                     myLogger.setLevel(Level.ERROR);
        }
        if(loggingLevel.compareToIgnoreCase("2") == 0){
                     myLogger.setLevel(Level.INFO);
        }
        // Logging level 3 means DEBUG for the logger, while tracing level 3 below means TRACE, a
        // finer level.
        if(loggingLevel.compareToIgnoreCase("3") == 0){
                     myLogger.setLevel(Level.DEBUG);
        }
		
		if(tracingLevel.compareToIgnoreCase("0") == 0){
                     myTracer.setLevel(Level.OFF);
        }
        if(tracingLevel.compareToIgnoreCase("1") == 0){
                     myTracer.setLevel(Level.ERROR);
        }
        if(tracingLevel.compareToIgnoreCase("2") == 0){
                     myTracer.setLevel(Level.INFO);
        }
        if(tracingLevel.compareToIgnoreCase("3") == 0){
                     myTracer.setLevel(Level.TRACE);
        }      
	}

}
