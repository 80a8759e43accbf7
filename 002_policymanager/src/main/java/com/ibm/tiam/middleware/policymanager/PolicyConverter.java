/*
 * Reads three XML configuration files under a fileset root directory (collection, rules and
 * service classes), validates each against its schema, and turns them into a service-class table
 * and a policy rule file. main takes the directory and an optional mode flag, points the log and
 * trace appenders at per-directory files, then calls translateToGPFSRule. That method parses
 * collection.xml first (log levels and the default service class), then rules.xml into ruleColl
 * through buildRules and buildCondition, then serviceclasses.xml into serviceMap through
 * buildServices. Once all three are parsed, createServices writes the semicolon-separated table
 * from serviceMap, and createPolicy writes rules that pair each rule's WHERE condition with its
 * service class's retention options, checks the file with mmapplypolicy in test mode, and renames
 * or copies it into place according to the flag. Each failure is reported as a negative return
 * code, which main passes to System.exit.
 */
package com.ibm.tiam.middleware.policymanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PolicyConverter {
    public static final String COPYRIGHT = "\n" + "Licensed Materials - Property of Example Corporation\n" + "5608-IAF - Example Information Archive (IIA)\n" + "\n"
	    + "Copyright Example Corporation 2008\n" + "\n" + "All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication, or disclosure\n"
	    + "restricted by GSA ADP Schedule Contract with Example Corporation.\n";
    /**
     * JAXP property names and value that switch the parser to XML Schema validation; SCHEMA_SOURCE
     * is reset to the matching .xsd before each of the three parses.
     */
    public static String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    public static String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    public static String SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

    /**
     * Return codes: OK is zero and each failure has its own negative value, which main prints to
     * stderr and uses as the process exit status.
     */
    public static final int OK = 0;
    public static final int PARSER_VALIDATION_ERROR = -1;
    public static final int PARSER_IO_ERROR = -2;
    public static final int PARSER_CONFIGURATION_ERROR = -3;
    public static final int CREATE_POLICY_FILE_ERROR = -4;
    public static final int CREATE_SERVICE_FILE_ERROR = -5;
    public static final int PARSER_NOTCOMPLIANT = -6;
    public static final int MISSING_DEFAULTSERVICECLASS = -7;
    public static final int CREATE_LOG_FILE_ERROR = -8;
    public static final int USAGE_ERROR = -9;
    public static final int GPFS_SYNTAX_ERROR = -10;
    public static final int INVALID_USER = -11;
    public static final int INVALID_GROUP = -12;
    public static final int GETID_ERROR = -13;
    public static final int INVALID_TIME_FORMAT = -14;
    public static final int GETID_INTERRUPT_EXCEPT = -15;
    public static final int GETID_IO_EXCEPT = -16;
    public static final int TESTPOLICY_INTERRUPT_EXCEPT = -17;
    public static final int TESTPOLICY_IO_EXCEPT = -18;
    public static final int PARSER_SAXEXCEPTION_ERROR = -19;
    public static final int COPY_FILENOTFOUND_ERROR = -20;
    public static final int COPY_IO_ERROR = -21;
    /**
     * Retention sentinel, not a return code, even though it shares -2 with PARSER_IO_ERROR: it
     * becomes the minimum retention of classes that are not event based, and the event-based
     * column of the service table for those classes.
     */
    public static final int RETENTION_INF = -2;

    /**
     * Element and attribute names looked up in the three XML files; matching of ConditionElement
     * children against Type, Condition and Value ignores case.
     */
    static final String RULE = "Rule";
    static final String SERVICE = "serviceclass";
    static final String DEFAULTSERVICE = "defaultServiceClass";
    static final String SERVICE_CLASS = "ServiceClassName";
    static final String CONDITION_ELE = "ConditionElement";
    static final String CON_TYPE = "Type";
    static final String CON_NAME = "Condition";
    static final String CON_VALUE = "Value";
    static final String RULE_NAME = "name";
    static final String RULE_MATCHTYPE = "matchType";
    static final String RULE_SEQUENCE = "sequence";
    static final String S_RETENTIONP = "RetentionPeriod";
    static final String S_EVENTBASED = "RetentionEventBased";
    static final String S_MINRETENTION = "MinRetention";
    static final String S_ISEVENTBASED = "isEventBased";
    static final String S_NAME = "name";
    /**
     * Paths under /utility and /tiam_utility are appended to policyDir (or, for the log paths,
     * formatted with it); the utility program path is absolute and becomes the EXEC target of the
     * external list in the policy file.
     */
    static final String POLICY_FILE = "/utility/config/.gpfs.retention.rules";
    static final String RETRO_POLICY_FILE = "/utility/config/.gpfs.retroactive.policy.rules";
    static final String SERVICE_FILE = "/utility/config/.iam.serviceclasses";
    static final String IAP_RETENTION_UTILITY = "/opt/tivoli/tiam/bin/iam_document_manager";
    static final String RULES_FILE = "/utility/config/rules.xml";
    static final String SERVICECLASSES_FILE = "/utility/config/serviceclasses.xml";
    static final String COLLECTION_FILE = "/utility/config/collection.xml";
    /**
     * The %s in the log and trace paths is filled with the first command-line argument, so a root
     * of "/fs1" gives "/tiam_utility/log/CTJID/pm//fs1/logs/pm_log.txt".
     */
    static final String LOG_FILE = "/tiam_utility/log/CTJID/pm/%s/logs/pm_log.txt";
    static final String TRACE_FILE = "/tiam_utility/log/CTJID/pm/%s/ffdc/pm_trace.txt";
    static final String LOG_FILE_PROPERTIES = "/tiam_utility/config/pm_logging.properties";
    static final String TRACING_LEVEL = "tracinglevel";
    static final String LOGGING_LEVEL = "logginglevel";
    static final String POLICYCLASS = "com.ibm.tiam.middleware.policymanager.PolicyConverter";

    /**
     * Filled by buildServices, keyed by the serviceclass name attribute; createServices writes
     * every entry, and createPolicy looks rule service classes and the default service class up
     * here.
     */
    private Hashtable < String /* retentionPolicyName */ , Service /* Service */ > serviceMap = null;
    /**
     * Built by buildRules; iteration order, and so the order of rules in the policy file, follows
     * Rule's own ordering, and as a TreeSet it keeps no second rule that compares equal to one
     * already present. It stays null when rules.xml does not exist.
     */
    private SortedSet < Rule > ruleColl = null;

    /**
     * The root logger owns the PM_LOG and PM_TRACE file appenders from the properties file;
     * myLogger and myTracer are child loggers whose levels setLoggingTraceLevel sets from
     * collection.xml.
     */
    private static Logger rootLogger = Logger.getRootLogger();
    private static Logger myLogger = Logger.getLogger(PolicyConverter.class.getName() + ".log");
    private static Logger myTracer = Logger.getLogger(PolicyConverter.class.getName() + ".trace");
    private String policyDir = null; // name of fileset
    /**
     * Mode chosen in main: 0 installs the tested policy as POLICY_FILE, 1 as a timestamped
     * RETRO_POLICY_FILE, 2 as both.
     */
    private int rflag = 0;

    public static void main(String[] args)
    {
	int flag = 0; // default to create policy file.
	// Accepts one or two arguments; anything else prints USAGE_ERROR (-9) and exits with it.
	if (args.length < 1 || args.length > 2)
	{
	    System.err.println(USAGE_ERROR);
	    System.exit(USAGE_ERROR);
	}

	// The one-argument form requires the directory to exist; the two-argument form only accepts
	// "-r" (mode 1) or "-R" (mode 2) and does not check the directory here.
	if (args.length == 1 && (new File(args[0]).exists()))
	{
	    flag = 0;
	} else if (args.length == 2 && "-r".compareTo(args[1]) == 0)
	{
	    flag = 1;
	} else if (args.length == 2 && "-R".compareTo(args[1]) == 0)
	{
	    flag = 2;
	} else
	{
	    System.err.println(USAGE_ERROR);
	    System.exit(USAGE_ERROR);
	}
	// Logging is configured from the fixed properties file, then both appenders are pointed at
	// files named after the directory; activateOptions is needed so log4j opens the new file name.
	// The properties file must define appenders named PM_LOG and PM_TRACE for these lookups to
	// find them.
	PropertyConfigurator.configure(LOG_FILE_PROPERTIES);
	FileAppender la = (FileAppender) rootLogger.getAppender("PM_LOG");
	FileAppender ta = (FileAppender) rootLogger.getAppender("PM_TRACE");
	String strLog = String.format(LOG_FILE, args[0]);
	la.setFile(strLog);
	la.activateOptions();

	String strTrace = String.format(TRACE_FILE, args[0]);
	ta.setFile(strTrace);
	ta.activateOptions();

	PolicyConverter rulesConverter = new PolicyConverter(args[0], flag);
	File tempFile = null;
	// createPolicy passes this directory to mmapplypolicy when it tests the new policy, so it must
	// exist first; mkdir's result is ignored, so an existing directory is fine.
	String tempDir = args[0] + "/utility/test"; // /policydir/utility/test, serves as a temporary directory for GPFS policy engine
	tempFile = new File(tempDir);
	tempFile.mkdir();

	// A nonzero code is echoed to stderr before it becomes the exit status.
	int retCode = rulesConverter.translateToGPFSRule();
	if (retCode != 0)
	{
	    System.err.println(retCode);
	}

	// we exit with retCode, so that the caller can tell whether the translation is successful or not
	System.exit(retCode);
    }

    PolicyConverter(String rootDir, int flag)
    {
	policyDir = rootDir;
	rflag = flag;
    }

    public int translateToGPFSRule()
    {
	String rules = policyDir + RULES_FILE;
	String services = policyDir + SERVICECLASSES_FILE;
	String collection = policyDir + COLLECTION_FILE;
	// Loggering level and Tracing level default is low.
	String tracingLevel = "0";
	String loggingLevel = "2";
	myTracer.debug("###########Start Tracing##########");
	myLogger.info(MessageFormat.format(Messages.getString("PM_COLMNT_INFO"), policyDir));
	myTracer.debug("Entering translateToGPFSRules");

	File input = null;
	File schema = null; // schema used to validate the current input file
	int ret = 0;
	String defaultService = null;
	DocumentBuilderFactory factory;
	factory = DocumentBuilderFactory.newInstance();
	// With validation on and the schema language set, the parser checks each file against the
	// schema given by SCHEMA_SOURCE; validation problems go to the ErrorPrinter handler and are
	// checked after the parse, not thrown.
	factory.setNamespaceAware(true);
	factory.setValidating(true);
	factory.setAttribute(SCHEMA_LANGUAGE, XML_SCHEMA);
	// keep external entities out of the parsed configuration files
	try
	{
	    // If the parser rejects these features, the failure is only traced at debug level and
	    // parsing continues.
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}
	catch (ParserConfigurationException x)
	{
	    myTracer.debug("External entity features not supported: " + x.getMessage());
	}

	// Fixed order: 0 is collection.xml, 1 is rules.xml, 2 is serviceclasses.xml. Collection comes
	// first, so its log and trace levels apply to the tracing done while the other two files are
	// processed.
	for (int i = 0; i < 3; i++)
	{
	    if (i == 1) //process rules file to create policy file
	    {
		// The existing comment covers a missing rules file; the continue also skips parser.reset
		// for this pass.
		input = new File(rules);
		if (!input.exists())
		{
		    myLogger.info(MessageFormat.format(Messages.getString("PM_RULENOTEXIST_INFO"), rules));
		    // A missing rules.xml is not an error. ruleColl stays null and the policy file then
		    // holds only the list declaration and the default rule.
		    continue;
		}
		myTracer.debug("rules file: " + rules);
		// Schema files are opened by relative name, so they are looked up in the process working
		// directory.
		schema = new File("rules.xsd");
	    }

	    if (i == 2) //process service classes file
	    {
		input = new File(services);
		myTracer.debug("service classes file: " + services);
		schema = new File("serviceclasses.xsd");
	    }
	    if (i == 0) // process collection file
	    {
		input = new File(collection);
		myTracer.debug("collection  file: " + collection);
		schema = new File("collection.xsd");
	    }
	    if (schema != null)
	    {
		// Set on the factory before newDocumentBuilder, so the builder made in this pass validates
		// against this file's schema.
		factory.setAttribute(SCHEMA_SOURCE, schema);
	    }

	    // Parse the input file
	    Document doc = null;
	    NodeList nodeList = null;
	    ErrorPrinter ePrinter = null;
	    DocumentBuilder parser = null;
	    try
	    {
		// A new builder and ErrorPrinter are made on each pass, so errors reported for one file
		// are not seen when checking the next.
		parser = factory.newDocumentBuilder();
		ePrinter = new ErrorPrinter();
		parser.setErrorHandler(ePrinter);
		doc = parser.parse(input);
	    }
	    catch (IllegalArgumentException x)
	    {
		myLogger.error(Messages.getString("PM_PARSERNOTCOMPLIANT_ERROR"));
		myTracer.error(Messages.getString("PM_PARSERNOTCOMPLIANT_ERROR"));
		System.err.println(x.getMessage());
		return PARSER_NOTCOMPLIANT;
	    }

	    catch (ParserConfigurationException x)
	    {
		System.err.println(x.getMessage());
		myLogger.error(Messages.getString("PM_PARSERCONFIG_ERROR"), x);
		myTracer.error(Messages.getString("PM_PARSERCONFIG_ERROR"), x);
		return PARSER_CONFIGURATION_ERROR;
	    }

	    catch (SAXException x)
	    {
		System.err.println(x.getMessage());
		myLogger.error(Messages.getString("PM_SAXEXCEPTION_ERROR"), x);
		myTracer.error(Messages.getString("PM_SAXEXCEPTION_ERROR"), x);
		return PARSER_SAXEXCEPTION_ERROR;
	    }

	    catch (IOException x)
	    {
		System.err.println(x.getMessage());
		myLogger.error(Messages.getString("PM_PARSINGIO_ERROR"), x);
		myTracer.error(Messages.getString("PM_PARSINGIO_ERROR"), x);
		return PARSER_IO_ERROR;
	    }

	    // Check parsing validation
	    if (ePrinter.isError())
	    {
		System.err.println(ePrinter.getErrorMsg());
		myLogger.error(MessageFormat.format(Messages.getString("PM_PARSINGVALIDATION_ERROR"), ePrinter.getErrorMsg()));
		myTracer.error(MessageFormat.format(Messages.getString("PM_PARSINGVALIDATION_ERROR"), ePrinter.getErrorMsg()));
		return PARSER_VALIDATION_ERROR;
	    }

	    if (i == 1 && doc != null)
	    {
		// Every Rule element in the document becomes a rule; the first failing condition stops
		// processing and its code is returned.
		nodeList = doc.getElementsByTagName(RULE);
		if (nodeList != null)
		{
		    ret = buildRules(nodeList);
		}
		if (ret != OK)
		{
		    return ret;
		}
	    }

	    if (i == 2 && doc != null)
	    {
		// Every serviceclass element becomes a Service in serviceMap, replacing any map from an
		// earlier call.
		nodeList = doc.getElementsByTagName(SERVICE);
		if (nodeList != null)
		{
		    buildServices(nodeList);
		} else
		{ // shouldn't got here
		    System.err.println("Shouldn't happen: Missing Service Classes file");
		    myLogger.error("Missing Service Classes");
		    myTracer.error("Missing Service Classes");
		}
	    }
	    if (i == 0 && doc != null)
	    {
		// Only the first tracinglevel and logginglevel elements are read; their text must be "0"
		// to "3" to change a level.
		Node traceNode = doc.getElementsByTagName(TRACING_LEVEL).item(0);
		if (traceNode != null)
		{
		    tracingLevel = traceNode.getTextContent();
		}
		Node loggingNode = doc.getElementsByTagName(LOGGING_LEVEL).item(0);
		if (loggingNode != null)
		{
		    loggingLevel = loggingNode.getTextContent();
		}
		setLoggingTraceLevel(loggingLevel, tracingLevel);

		// The first defaultServiceClass element names the fallback class; its absence ends
		// processing with MISSING_DEFAULTSERVICECLASS (-7), while whether it exists in serviceMap
		// is only checked in createPolicy.
		nodeList = doc.getElementsByTagName(DEFAULTSERVICE);
		if (nodeList.getLength() == 0)
		{
		    System.err.println("Missing Default Service Classes in collection.xml");
		    myLogger.error(MessageFormat.format(Messages.getString("PM_MISSINGSERVICE_ERROR"), services));
		    myTracer.error(MessageFormat.format(Messages.getString("PM_MISSINGSERVICE_ERROR"), services));
		    return MISSING_DEFAULTSERVICECLASS;
		}
		defaultService = nodeList.item(0).getTextContent();
	    }
	    parser.reset();
	} // end for (int i = 0, i < 3; i++)
	// The service table is written before the policy, and a failure to create it stops before any
	// policy file is written.
	ret = createServices();
	if (ret != OK)
	{
	    return ret;
	}
	ret = createPolicy(defaultService);
	myTracer.debug("Leaving translateToGPFSRules");
	return ret;
    }

    /**
     * Creates a fresh ruleColl and adds one Rule per element, taking the name and sequence
     * attributes, the text of the first ServiceClassName descendant, and a condition built from
     * all ConditionElement descendants. Each rule gets its own StringBuilder so conditions never
     * run together. On the first nonzero code from buildCondition the loop breaks before adding
     * that rule and returns the code; rules already added stay in ruleColl.
     */
    private int buildRules(NodeList nodeList)
    {
	int ret = 0;
	Node curNode = null;
	Element curElement = null;
	Rule curRule = null;
	StringBuilder condition = null;

	myTracer.debug("Entering buildRules");
	ruleColl = new TreeSet < Rule > ();
	for (int i = 0; i < nodeList.getLength(); i++)
	{
	    condition = new StringBuilder();
	    curNode = nodeList.item(i);
	    short nodeType = curNode.getNodeType();
	    if (nodeType == Node.ELEMENT_NODE)
	    {
		curElement = (Element) curNode;
		curRule = new Rule();
		String ruleName = getRuleName(curNode);
		curRule.setName(ruleName);
		int seq = getRuleSequence(curNode);
		curRule.setSequence(seq);
		NodeList serviceNode = curElement.getElementsByTagName(SERVICE_CLASS);
		String serviceClass = serviceNode.item(0).getTextContent();
		curRule.setServiceclass(serviceClass);
		boolean matchAll = getRuleMatchType(curNode);
		NodeList conditionList = curElement.getElementsByTagName(CONDITION_ELE);
		// buildCondition appends to the builder as it goes, so only a fully successful condition
		// is stored on the rule.
		ret = buildCondition(conditionList, matchAll, condition, ruleName);
		if (ret == OK)
		{
		    curRule.setCondition(condition.toString());
		}
		myTracer.debug("Rule name:" + ruleName + " Servie class: " + serviceClass + " condition: " + condition);
	    }
	    if (ret != OK)
		break;
	    ruleColl.add(curRule);
	}
	myTracer.debug("Leaving buildRules");
	return ret;
    }

    /**
     * Returns the name attribute, or null after logging an error when the attribute is absent;
     * buildRules stores whatever comes back.
     */
    private String getRuleName(Node ruleNode)
    {
	String name = null;
	myTracer.debug("Entering getRuleName");
	NamedNodeMap attributes = ruleNode.getAttributes();
	Node nameNode = attributes.getNamedItem(RULE_NAME);
	if (nameNode != null)
	{
	    name = nameNode.getNodeValue();
	} else
	{
	    myLogger.error(Messages.getString("PM_MISSINGRULENAME_ERROR"));
	    myTracer.error(Messages.getString("PM_MISSINGRULENAME_ERROR"));
	}
	myTracer.debug("Leaving getRuleName with output " + name);
	return name;
    }

    /**
     * A matchType of "all", in any case, gives true (clauses joined with AND); any other value
     * gives false (clauses joined with OR).
     */
    private boolean getRuleMatchType(Node ruleNode)
    {
	myTracer.debug("Entering getRuleMatchType");
	boolean bMatchAll = false;
	NamedNodeMap attributes = ruleNode.getAttributes();
	Node nameNode = attributes.getNamedItem(RULE_MATCHTYPE);
	String matchType = nameNode.getNodeValue();
	if (matchType.compareToIgnoreCase("all") == 0)
	{
	    bMatchAll = true;
	} else
	{ // default to be match any
	    bMatchAll = false;
	}

	myTracer.debug("Leaving getRuleMatchType with output:" + bMatchAll);
	return bMatchAll;
    }

    /**
     * Reads the sequence attribute as a decimal int; a non-numeric value makes Integer.parseInt
     * throw NumberFormatException, which nothing in this class catches.
     */
    private int getRuleSequence(Node ruleNode)
    {
	myTracer.debug("Entering getRuleSequence");
	NamedNodeMap attributes = ruleNode.getAttributes();
	Node nameNode = attributes.getNamedItem(RULE_SEQUENCE);
	String seq = nameNode.getNodeValue();
	myTracer.debug("Leaving getRuleSequence with output " + seq);
	return Integer.parseInt(seq);
    }

    /**
     * Builds a rule's WHERE text by walking each ConditionElement's direct child elements: Type is
     * mapped to a policy attribute name, and Condition and Value are kept as text.
     * convertToGpfsCondition turns them into one clause, and the clauses are joined with the
     * operator. For example, with matchAll false, a name/endsWith/.pdf element followed by a
     * fileSize/isGreaterThan/100 element gives "NAME LIKE '%.pdf' OR FILE_SIZE >100". Returns OK
     * or the code for the first id lookup that fails.
     */
    private int buildCondition(NodeList conList, boolean matchAll, StringBuilder condition, String ruleName)
    {
	int ret = 0;
	String gName = null;
	String gCondition = null;
	String conVal = null;
	String operator = null;
	String conName = null;
	String conClause = null;

	myTracer.debug("Entering buildCondition");
	myTracer.debug("NodeList: " + conList.toString() + " MatchAll:" + matchAll);
	if (matchAll)
	{
	    operator = "AND";
	} else
	{
	    operator = "OR";
	}
	int count = conList.getLength();
	for (int i = 0; i < count; i++)
	{
	    Node curNode = conList.item(i);
	    Node node = curNode.getFirstChild(); // Type
	    for (; node != null; node = node.getNextSibling())
	    {
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
		    String nodeName = node.getNodeName();
		    String nodeValue = node.getTextContent();
		    if (nodeName.compareToIgnoreCase(CON_TYPE) == 0)
		    {
			gName = convertToGpfsName(nodeValue);
		    }
		    if (nodeName.compareToIgnoreCase(CON_VALUE) == 0)
		    {
			conVal = nodeValue;
		    }
		    if (nodeName.compareToIgnoreCase(CON_NAME) == 0)
		    {
			conName = nodeValue;
		    }
		}
	    }

	    try
	    {
		// User and group conditions are rewritten to numeric ids through getId before the clause
		// is built, so "bob" becomes something like "USER_ID =1001".
		if (gName.compareToIgnoreCase("USER_ID") == 0)
		{
		    int userId = getId(conVal, true);
		    conVal = String.valueOf(userId);
		}

		if (gName.compareToIgnoreCase("GROUP_ID") == 0)
		{
		    int groupId = getId(conVal, false);
		    conVal = String.valueOf(groupId);
		}

		Boolean[] bEscape = new Boolean[1];
		bEscape[0] = false;

		// The operator, padded with spaces, follows every clause except the last, so the joined
		// text never ends in a dangling AND or OR.
		if (i == count - 1)
		{
		    gCondition = convertToGpfsCondition(gName, conName, conVal, bEscape);
		} else
		{ // append operator
		    gCondition = convertToGpfsCondition(gName, conName, conVal, bEscape) + " " + operator + " ";
		}
		condition.append(gCondition);
		conClause = condition.toString();
		String escapeStat = " ESCAPE '&'";
		if (bEscape[0])
		{ // escape character should be appended at the end of the CandidateFile clause of the rule
		    conClause = conClause + escapeStat;
		}
	    }

	    catch (UserIdException e)
	    {
		String msg = e.getMessage();
		System.err.println(msg);
		System.err.println(ruleName);
		myLogger.error(Messages.getString("PM_INVALIDUSER_ERROR"), e);
		myTracer.error(Messages.getString("PM_INVALIDUSER_ERROR"), e);
		ret = INVALID_USER;
		break;
	    }

	    catch (GroupIdException e)
	    {
		String msg = e.getMessage();
		System.err.println(msg);
		System.err.println(ruleName);
		myLogger.error(Messages.getString("PM_INVALIDGROUP_ERROR"), e);
		myTracer.error(Messages.getString("PM_INVALIDGROUP_ERROR"), e);
		ret = INVALID_GROUP;
		break;
	    }

	    catch (InterruptedException e)
	    {
		String msg = "Process was interrupted" + e.getMessage();
		System.err.println(msg);
		myLogger.error(Messages.getString("PM_GETID_INTERRUPT_ERROR"), e);
		myTracer.error(Messages.getString("PM_GETID_INTERRUPT_ERROR"), e);
		ret = GETID_INTERRUPT_EXCEPT;
		break;
	    }

	    catch (IOException e1)
	    {
		String msg = "IO Exception " + e1.getMessage();
		System.err.println(msg);
		myLogger.error(Messages.getString("PM_GETID_IO_ERROR"), e1);
		myTracer.error(Messages.getString("PM_GETID_IO_ERROR"), e1);
		ret = GETID_IO_EXCEPT;
		break;
	    }
	} // end loop 
	myTracer.debug("Conditon = " + condition.toString());
	myTracer.debug("Leaving buildCondition");
	return ret;
    }

    /**
     * Maps the XML Type value, ignoring case, to a policy attribute name, such as lastModified to
     * MODIFICATION_TIME. An unrecognised type returns the empty string, so none of the
     * attribute-specific branches in convertToGpfsCondition match it.
     */
    private String convertToGpfsName(String xmlValue)
    {
	myTracer.debug("Entering convertToGpfsName: " + xmlValue);
	String val = "";
	if (xmlValue.compareToIgnoreCase("pathName") == 0)
	{
	    val = "PATH_NAME";
	}
	if (xmlValue.compareToIgnoreCase("name") == 0)
	{
	    val = "NAME";
	}
	if (xmlValue.compareToIgnoreCase("userID") == 0)
	{
	    val = "USER_ID";
	}
	if (xmlValue.compareToIgnoreCase("groupID") == 0)
	{
	    val = "GROUP_ID";
	}
	if (xmlValue.compareToIgnoreCase("fileSize") == 0)
	{
	    val = "FILE_SIZE";
	}
	if (xmlValue.compareToIgnoreCase("lastModified") == 0)
	{
	    val = "MODIFICATION_TIME";
	}
	if (xmlValue.compareToIgnoreCase("accessTime") == 0)
	{
	    val = "ACCESS_TIME";
	}

	myTracer.debug("Leaving convertToGPfsName :" + val);
	return val;
    }

    /**
     * Builds one clause from an attribute name, a condition keyword (case ignored) and a value
     * that is first passed through escapeLiteral. PATH_NAME and NAME use quoted LIKE or equality
     * patterns, so is with /data/a gives "PATH_NAME LIKE '/data/a%'". Other attributes compare
     * unquoted, so is with 100 gives "USER_ID =100" and contains gives "IN(...)". before, after
     * and equals always quote the value. An unknown keyword returns the empty string.
     */
    private String convertToGpfsCondition(String name, String con, String value, Boolean[] bEscape)
    {
	myTracer.debug("Entering convertToGpfsCondition: input string as:" + name + " " + con + " " + value);
	String val = "";
	value = escapeLiteral(value);

	if (con.compareToIgnoreCase("is") == 0)
	{
	    if (name.compareToIgnoreCase("PATH_NAME") == 0)
	    {
		val = name + " LIKE '" + value + "%'";
	    } else if (name.compareToIgnoreCase("NAME") == 0)
	    {
		val = name + "= '" + value + "'";
	    } else
	    {
		val = name + " =" + value;
	    }
	}
	if (con.compareToIgnoreCase("isNot") == 0)
	{
	    if (name.compareToIgnoreCase("PATH_NAME") == 0)
	    {
		val = name + " NOT LIKE'" + value + "%'";
	    } else if (name.compareToIgnoreCase("NAME") == 0)
	    {
		val = name + "!= '" + value + "'";
	    } else
 	    {
		val = name + " !=" + value;
	    }
	}

	//implementing 'contains'
	if (con.compareToIgnoreCase("contains") == 0)
	{
	    if (name.compareToIgnoreCase("PATH_NAME") == 0)
	    {
		val = name + " LIKE '%" + value + "%'";
	    } else if (name.compareToIgnoreCase("NAME") == 0)
	    {
		val = name + " LIKE '%" + value + "%'";
	    } else
	    {
		val = name + " IN(" + value + ")";
	    }
	}

	//implementing 'does not contain'
	if (con.compareToIgnoreCase("doesNotContain") == 0)
	{
	    if (name.compareToIgnoreCase("PATH_NAME") == 0)
	    {
		val = name + " NOT LIKE '%" + value + "%'";
	    } else if (name.compareToIgnoreCase("NAME") == 0)
	    {
		val = name + " NOT LIKE '%" + value + "%'";
	    } else
	    {
		val = name + " NOT IN(" + value + ")";
	    }

	}

	if (con.compareToIgnoreCase("beginsWith") == 0)
	{
	    val = name + " LIKE '" + value + "%'";
	}
	if (con.compareToIgnoreCase("endsWith") == 0)
	{
	    val = name + " LIKE '%" + value + "'";
	}

	if (con.compareToIgnoreCase("isGreaterThan") == 0)
	{
	    val = name + " >" + value;
	}
	if (con.compareToIgnoreCase("isLessThan") == 0)
	{
	    val = name + " <" + value;
	}

	if (con.compareToIgnoreCase("before") == 0)
	{
	    val = name + " < '" + value + "'";
	}
	if (con.compareToIgnoreCase("after") == 0)
	{
	    val = name + " > '" + value + "'";
	}

	if (con.compareToIgnoreCase("equals") == 0)
	{
	    val = name + " = '" + value + "'";
	}
	myTracer.debug("Leaving convertToGpfsCondition with output as: " + val);
	return val;
    }

    /**
     * Doubles every single quote, so O'Brien becomes O''Brien inside a quoted literal; null passes
     * through unchanged.
     */
    private static String escapeLiteral(String text)
    {
	// single quotes inside a policy string literal are written as two quotes
	return text == null ? null : text.replace("'", "''");
    }

    /**
     * Replaces serviceMap with one Service per serviceclass element, keyed by its name attribute;
     * elements without a name are skipped with a warning, and a repeated name replaces the earlier
     * entry. A missing RetentionPeriod only warns, leaving the Service's own default. Without
     * RetentionEventBased the class is marked not event based with minimum retention
     * RETENTION_INF. With it, the isEventBased attribute decides (Boolean.parseBoolean gives true
     * only for "true", in any case). A MinRetention child then sets the minimum whether or not the
     * class is event based. Non-numeric numbers throw NumberFormatException. Always returns 0.
     */
    private int buildServices(NodeList nodeList)
    {
	int ret = 0;
	Node curNode = null;
	Element curElement = null;
	NodeList eNode = null;
	String serviceName = null;
	myTracer.debug("Entering buildServices");
	serviceMap = new Hashtable < String , Service > ();
	for (int i = 0; i < nodeList.getLength(); i++)
	{
	    Service sObj = new Service();
	    Node eventNode = null;
	    curNode = nodeList.item(i);
	    short nodeType = curNode.getNodeType();
	    if (nodeType == Node.ELEMENT_NODE)
	    {
		curElement = (Element) curNode;
		Node nameNode = curNode.getAttributes().getNamedItem(S_NAME);
		if (nameNode == null)
		{
		    myLogger.warn(Messages.getString("PM_MISSINGSNAME_WARNING"));
		    myTracer.warn(Messages.getString("PM_MISSINGSNAME_WARNING"));
		    continue;
		} else
		{
		    serviceName = nameNode.getNodeValue();
		    sObj.setName(serviceName);

		}
		NodeList rNode = curElement.getElementsByTagName(S_RETENTIONP);
		if (rNode.getLength() == 0)
		{
		    myLogger.warn(Messages.getString("PM_MISSINGRP_WARNING"));
		    myTracer.warn(Messages.getString("PM_MISSINGRP_WARNING"));
		} else
		{
		    String rPeriod = rNode.item(0).getTextContent();
		    sObj.setRetentionPeriod(Integer.parseInt(rPeriod));
		}

		eNode = curElement.getElementsByTagName(S_EVENTBASED);
		if (eNode.getLength() == 0)
		{
		    myLogger.warn(Messages.getString("PM_MISSINGERP_WARNING"));
		    myTracer.warn(Messages.getString("PM_MISSINGERP_WARNING"));
		    sObj.setMinRetention(RETENTION_INF);
		    sObj.setEventBased(false);

		} else
		{
		    eventNode = eNode.item(0); // eventbased
		    myTracer.debug("event node:" + eventNode.getNodeName());
		    Node isEventNode = eventNode.getAttributes().getNamedItem(S_ISEVENTBASED);
		    boolean isEventBased = Boolean.parseBoolean(isEventNode.getTextContent());
		    if (!isEventBased)
		    {
			sObj.setMinRetention(RETENTION_INF);
		    }
		    sObj.setEventBased(isEventBased);

		    for (Node node = eventNode.getFirstChild(); node != null; node = node.getNextSibling())
		    {
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
			    if (node.getNodeName().equalsIgnoreCase(S_MINRETENTION))
			    {
				int minVal = Integer.parseInt(node.getTextContent());
				sObj.setMinRetention(minVal);
			    }
			}
		    } // for
		}
	    }
	    myTracer.debug(sObj.toString());
	    serviceMap.put(serviceName, sObj);
	} // for
	myTracer.debug("Leaving buildServices");
	return ret;
    }

    /**
     * Writes the policy to POLICY_FILE plus ".new", tests it with mmapplypolicy, and only then
     * moves it to its final name, so a file that fails the test never replaces the installed one
     * and stays behind as .new. The retroactive name gets a millisecond timestamp suffix in
     * yyyy_MM_dd_HH_mm_ss_SSS form, so runs in different milliseconds do not collide.
     */
    private int createPolicy(String defaultService)
    { // all service classes
	int ret = 0;
	String ruleStat = null;
	String exeStat = null;
	PrintWriter pOut = null;
	String fileName = null;
	String fileNameNew = null; // as new policy file
	String retroFileName = null;
	File policyFile = null;

	myTracer.debug("Entering createPolicy with policy file name as " + policyFile);

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
	Date date = new Date();
	String strDate = dateFormat.format(date);
	
	try
	{
	    fileName = policyDir + POLICY_FILE;
	    retroFileName = policyDir + RETRO_POLICY_FILE + "." + strDate;
	    fileNameNew = fileName + ".new";
	    policyFile = new File(fileNameNew);
	    pOut = new PrintWriter(policyFile);
	}

	catch (IOException e1)
	{
	    System.err.println(e1.getMessage());
	    myLogger.error(Messages.getString("PM_CREATEPF_ERROR") + e1);
	    myTracer.error(Messages.getString("PM_CREATEPF_ERROR") + e1);
	    if (pOut != null)
	    {
		pOut.close();
	    }

	    return CREATE_POLICY_FILE_ERROR;
	}
		
	// One list name is shared by the EXTERNAL LIST declaration, every rule and the default rule;
	// the declaration is written first because every rule after it names the list.
	String listName="tiam_retention_rule_list";
	//write the exec command before the rules, as the default rule uses the list too
	exeStat = "RULE EXTERNAL LIST '" + listName + "' EXEC '" + IAP_RETENTION_UTILITY + "'";
	pOut.println(exeStat);
	pOut.println();
		
	// Rules are written in ruleColl order, and a rule whose service class is not in serviceMap is
	// left out without a message. A rule r1 on non-event class gold with retention 365 becomes
	// "RULE 'r1' LIST 'tiam_retention_rule_list' SHOW('-n gold -r 365') FOR FILESET('data') WHERE
	// <condition>".
	if (ruleColl != null)
	{
	    Iterator < Rule > it = ruleColl.iterator();
	    
	    while (it.hasNext())
	    {
		Rule rule = it.next();
		String rName = rule.getName();
		String rCondition = rule.getCondition();
		String sName = rule.getServiceclass();
		Service service = serviceMap.get(sName);
		
		if (service != null)
		{
		    String showStat = buildRetentionStat(service);
		    ruleStat = "RULE '" + escapeLiteral(rName) + "'" + " LIST '" + listName + "'" + " " + showStat + " " + "WHERE " + rCondition;
		    
		    myTracer.debug("ruleStat: " + ruleStat);
		    myTracer.debug("exeStat: " + exeStat);

		    // write to policy file.
		    pOut.println(ruleStat);
		    pOut.println();
		}
	    }
	}

	// The default rule is written last and has no WHERE clause; if the default class is not in
	// serviceMap, nothing is written for it and -7 is returned after closing the file, with no
	// test run.
	Service defaultClass = serviceMap.get(defaultService);
	if (defaultClass == null)
	{
	    System.err.println("Missing Default Service Class in collection.xml");
	    myLogger.error("Missing Service Classes");
	    myTracer.error("Missing Service Classes");
	    ret = MISSING_DEFAULTSERVICECLASS;
	} else
	{
	    String defaultShowStat = buildRetentionStat(defaultClass);
	    String defaultRule = "Rule 'defaultRule' LIST '" + listName + "' " + defaultShowStat;
	    myTracer.debug("Default rule: " + defaultRule);
	    pOut.println(defaultRule);
	    pOut.println();

	}

	// The writer is closed before the test so mmapplypolicy reads the complete file.
	pOut.close();
	if (ret != OK)
	{
	    return ret;
	}
	// test the input policy file; only the return code and stderr are of interest
	String[] cmd = { "sudo", "/usr/lpp/mmfs/bin/mmapplypolicy", policyDir + "/utility/test", "-P", fileNameNew, "-I", "test", "-L", "3" };
	ret = testPolicy(cmd);
	// Mode 0 renames the tested file to POLICY_FILE and mode 1 to the timestamped retroactive
	// name; a failed rename gives CREATE_POLICY_FILE_ERROR.
	if (ret == OK && rflag == 0)
	{
	    // for none flag,  create the .gpfs.retention.rules file
	    if (!policyFile.renameTo(new File(fileName)))
	    {
		ret = CREATE_POLICY_FILE_ERROR;
	    }

	}
	//for r flag, create .gpfs.retroactive.policy.rules<timestamp> file
	if (ret == OK && rflag == 1)
	{
	    if (!policyFile.renameTo(new File(retroFileName)))
	    {
		ret = CREATE_POLICY_FILE_ERROR;
	    }
	}
	//for R flag, create both POLICY_FILE and RETRO_POLICY
	if (ret == OK && rflag == 2)
	{
	    // Mode 2 copies to POLICY_FILE and then renames to the retroactive name; a failed rename
	    // overrides the copy result, otherwise the copy's code is returned.
	    ret = copyFile(policyFile, new File(fileName));
	    if (!policyFile.renameTo(new File(retroFileName)))
	    {
		ret = CREATE_POLICY_FILE_ERROR;
	    }
	}
	myTracer.debug("Leaving createPolicy");
	return ret;
    }

    /**
     * Writes a header and then one line per serviceMap entry in Hashtable enumeration order,
     * overwriting any existing file. Event-based classes put MinRetention in the time-based column
     * and RetentionPeriod in the event-based column. Other classes put RetentionPeriod first and
     * RETENTION_INF second. For example, an event class e1 with period 30 and minimum 7 gives
     * "e1;7;30;1;", and a time-based class gold with 365 gives "gold;365;-2;0;".
     */
    private int createServices()
    {
	myTracer.debug("Entering createServices with service file name as " + SERVICE_FILE);
	int ret = 0;
	PrintWriter pOut = null;
	try
	{
	    String fileName = policyDir + SERVICE_FILE;
	    File serviceFile = new File(fileName);
	    pOut = new PrintWriter(serviceFile);
	}

	catch (IOException e1)
	{
	    System.err.println(e1.getMessage());
	    myLogger.error(Messages.getString("PM_CREATESF_ERROR"), e1);
	    myTracer.error(Messages.getString("PM_CREATESF_ERROR"), e1);
	    return CREATE_SERVICE_FILE_ERROR;
	}
	String heading = "classname;time_based_retention;event_based_retention;event_based_flag;";
	String className = null;
	String timeBasedRetention = null;
	String eventBasedRetention = null;
	String eventBasedFlag = null;
	String stat = null;
	String seperator = ";";
	pOut.println(heading);
	Enumeration < Service > services = serviceMap.elements();
	while (services.hasMoreElements())
	{
	    Service myService = services.nextElement();
	    className = myService.getName() + seperator;
	    boolean isEventBased = myService.getEventBased();
	    if (isEventBased)
	    {
		eventBasedFlag = "1";
	    } else
	    {
		eventBasedFlag = "0";
	    }
	    long tRetention = RETENTION_INF;
	    if (isEventBased)
	    {
		tRetention = myService.getMinRetention();
	    } else
	    {
		tRetention = myService.getRetentionPeriod();
	    }
	    timeBasedRetention = String.valueOf(tRetention) + seperator;

	    long eRetention = RETENTION_INF;
	    if (isEventBased)
	    {
		eRetention = myService.getRetentionPeriod();
	    }
	    eventBasedRetention = String.valueOf(eRetention) + seperator;
	    stat = className + timeBasedRetention + eventBasedRetention + eventBasedFlag + seperator;
	    myTracer.debug("service stat is " + stat);
	    pOut.println(stat);

	}
	pOut.close();
	myTracer.debug("Leaving createServices");
	return ret;

    }

    /**
     * Builds the SHOW clause passed to the external program. Time-based classes get "-n name -r
     * period". Event-based classes get "-n name -e period -r minimum", so e1 with period 30 and
     * minimum 7 gives "SHOW('-n e1 -e 30 -r 7') FOR FILESET('data')". The class name is
     * quote-escaped because it sits inside a quoted literal.
     */
    private String buildRetentionStat(Service service)
    {
	String showState = new String();
	String retOption = null;
	String eveOption = null;
	String snameOption = null;

	myTracer.debug("Entering buildRetentionStat");

	boolean bEventBased = service.getEventBased();
	long minRet = service.getMinRetention();
	if (bEventBased)
	{
	    eveOption = "-r " + String.valueOf(minRet);

	}
	long retPeriod = service.getRetentionPeriod();
	if (bEventBased)
	{
	    retOption = "-e " + String.valueOf(retPeriod) + " ";
	} else
	{
	    retOption = "-r " + String.valueOf(retPeriod);
	}
	snameOption = "-n " + escapeLiteral(service.getName()) + " ";

	if (eveOption == null)
	{
	    showState = "SHOW('" + snameOption + retOption + "') FOR FILESET('data')";
	} else
	{
	    showState = "SHOW('" + snameOption + retOption + eveOption + "') FOR FILESET('data')";
	}
	myTracer.debug("showState: " + showState);
	myTracer.debug("Leaving buildRetentionStat");

	return showState;

    }

    /**
     * Runs the command, concatenates its stderr lines without separators for error messages, and
     * waits for it to end. Exit codes 0 and 2 both return OK. Any other result returns
     * GPFS_SYNTAX_ERROR (-10) after logging the collected stderr.
     */
    int testPolicy(String[] cmd)
    {
	myTracer.debug("Entering testPolicy with input command: " + String.join(" ", cmd));
	int ret = 0;
	StringBuilder list = new StringBuilder();
	Process proc = null;
	BufferedReader br = null;

	try
	{
	    // stdout is discarded and stderr read before waiting, so that neither pipe fills and blocks it
	    proc = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	    InputStream istr = proc.getErrorStream();
	    br = new BufferedReader(new InputStreamReader(istr));
	    String str;

	    while ((str = br.readLine()) != null)
	    {
		list.append(str);
	    }
	    br.close();
	    proc.waitFor();
	}

	catch (InterruptedException e)
	{
	    System.err.println("Process was interrupted " + e.getMessage());
	    myLogger.error(Messages.getString("PM_TESTPOLICY_PROCESSINTERRUPT_ERROR"), e);
	    myTracer.error(Messages.getString("PM_TESTPOLICY_PROCESSINTERRUPT_ERROR"), e);
	    ret = TESTPOLICY_INTERRUPT_EXCEPT;
	}

	catch (IOException e1)
	{
	    System.err.println("IO Exception: " + e1.getMessage());
	    myLogger.error(Messages.getString("PM_TESTPOLICY_IO_ERROR"), e1);
	    myTracer.error(Messages.getString("PM_TESTPOLICY_IO_ERROR"), e1);
	    ret = TESTPOLICY_IO_EXCEPT;
	}

	if (proc != null)
	{
	    ret = proc.exitValue();
	}

	if (ret != 0 && ret != 2)
	{
	    System.err.println("return code:" + ret + "return error:" + list.toString()); 	    
	    myLogger.error(MessageFormat.format(Messages.getString("PM_TESTPOLICY_GPFSSYNTAX_ERROR"), list.toString()));
	    myTracer.error(MessageFormat.format(Messages.getString("PM_TESTPOLICY_GPFSSYNTAX_ERROR"), list.toString()));
	    ret = GPFS_SYNTAX_ERROR;
	} 
	if (ret == 2)
	{
	    ret = 0;
	}

	myTracer.debug("Leaving testPolicy with return: " + ret);
	return ret;

    }

    /**
     * Runs the id helper with -u or -g and the name; on exit status 0 the first stdout line is
     * parsed as the id. Otherwise a name that is itself numeric is used as the id, so "1001" gives
     * 1001. A non-numeric name throws UserIdException or GroupIdException, for example "Invalid
     * User: bob".
     */
    int getId(String name, boolean bUser) throws InterruptedException, IOException, UserIdException, GroupIdException
    {
	myTracer.debug("Entering getId with input name: " + name + " bUser: " + bUser);
	int ret = 0;
	StringBuilder list = new StringBuilder();
	BufferedReader br = null;
	String[] command;
	String tempStr = null;
	// the name is passed as a single argument so it cannot add further options
	if (bUser)
	{
	    command = new String[] { "/opt/tivoli/tiam/bin/iam_pm_getid", "-u", name };
	}

	else
	{
	    command = new String[] { "/opt/tivoli/tiam/bin/iam_pm_getid", "-g", name };
	}

	Process proc = null;
	proc = Runtime.getRuntime().exec(command);
	InputStream istr = proc.getInputStream();
	br = new BufferedReader(new InputStreamReader(istr));
	proc.waitFor();
	tempStr = br.readLine();
	br.close();

	if (proc != null)
	{
	    ret = proc.exitValue();
	}
	int id;
	if (ret == 0)
	{
	    id = Integer.valueOf(tempStr);
	} else
	{
	    try
	    {
		id = Integer.parseInt(name);
	    } catch (NumberFormatException fe)
	    {

		if (bUser)
		{
		    String msg = "Invalid User: " + name;
		    throw new UserIdException(msg);
		} else
		{
		    String msg = "Invalid Group: " + name;
		    throw new GroupIdException(msg);
		}
	    }
	} // end else
	myTracer.debug("Leaving getId with id: " + id);
	return id;
    }

    /**
     * Each level is set only for an exact "0" to "3" string; any other value leaves that logger at
     * its current level. Logging 0 to 3 maps to OFF, FATAL, ERROR and WARN; tracing 0 to 3 maps to
     * OFF, INFO, DEBUG and TRACE.
     */
    void setLoggingTraceLevel(String loggingLevel, String tracingLevel)
    {
	if (loggingLevel.compareToIgnoreCase("0") == 0)
	{
	    myLogger.setLevel(Level.OFF);
	}
	if (loggingLevel.compareToIgnoreCase("1") == 0)
	{
	    myLogger.setLevel(Level.FATAL);
	}
	if (loggingLevel.compareToIgnoreCase("2") == 0)
	{
	    myLogger.setLevel(Level.ERROR);
	}
	if (loggingLevel.compareToIgnoreCase("3") == 0)
	{
	    myLogger.setLevel(Level.WARN);
	}
	if (tracingLevel.compareToIgnoreCase("0") == 0)
	{
	    myTracer.setLevel(Level.OFF);
	}
	if (tracingLevel.compareToIgnoreCase("1") == 0)
	{
	    myTracer.setLevel(Level.INFO);
	}
	if (tracingLevel.compareToIgnoreCase("2") == 0)
	{
	    myTracer.setLevel(Level.DEBUG);
	}
	if (tracingLevel.compareToIgnoreCase("3") == 0)
	{
	    myTracer.setLevel(Level.TRACE);
	}
    }

    /**
     * Copies byte for byte through a 1 KB buffer, creating or truncating the destination;
     * try-with-resources closes both streams on every path. Returns 0, COPY_FILENOTFOUND_ERROR
     * (-20) when either file cannot be opened, or COPY_IO_ERROR (-21) for other I/O failures.
     */
    private int copyFile(File srcFile, File dstFile)
    {
	int ret = 0;

	myTracer.debug("Entering copyFile with srcFile: " + srcFile + "dstFile: " + dstFile);
	//For Overwrite the file.
	try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(dstFile))
	{
	    byte[] buf = new byte[1024];
	    int len;
	    // read returns -1 at end of file and at least one byte otherwise, so the loop ends only
	    // when the source is exhausted.
	    while ((len = in.read(buf)) > 0)
	    {
		out.write(buf, 0, len);
	    }
	    myTracer.debug("File copied");
	}

	catch (FileNotFoundException ex)
	{
	    System.err.println(ex.getMessage() + " in the specified directory.");
	    myLogger.error(Messages.getString("PM_COPY_FILENOTFOUND_ERROR"), ex);
	    myTracer.error(Messages.getString("PM_COPY_FILENOTFOUND_ERROR"), ex);
	    ret = COPY_FILENOTFOUND_ERROR;

	}

	catch (IOException e)
	{
	    System.err.println(e.getMessage());
	    myLogger.error(Messages.getString("PM_COPY_IO_ERROR"), e);
	    myTracer.error(Messages.getString("PM_COPY_IO_ERROR"), e);
	    ret = COPY_IO_ERROR;

	}
	myTracer.debug("Leaving copyFile");

	return ret;
    }
}
