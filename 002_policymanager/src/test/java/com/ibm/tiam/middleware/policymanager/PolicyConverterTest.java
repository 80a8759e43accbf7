/*
 * Checks PolicyConverter, which turns collection.xml, serviceclasses.xml and rules.xml into a
 * retention policy file and a ".iam.serviceclasses" table. Each test writes fresh XML into a
 * temporary utility/config folder through write and writeRules, converts with a flag, and reads
 * the output back through lines, policy or where. Flag 0 writes the retention rules file, 1 writes
 * only a timestamped retroactive file, and 2 writes both with the same content. Error tests
 * compare the returned code with PolicyConverter's constants. The main helper runs main in a child
 * process so that its exit status can be asserted.
 */
package com.ibm.tiam.middleware.policymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Converts XML files in a temporary directory whose name holds a space as main does, from this
 * module's folder, which holds the schemas, with the stand-ins that the test command installs.
 */
public class PolicyConverterTest
{
	static final String EXTERNAL = "RULE EXTERNAL LIST 'tiam_retention_rule_list' EXEC '/opt/tivoli/tiam/bin/iam_document_manager'";
	static final String LIST = "LIST 'tiam_retention_rule_list' ";
	/**
	 * 31536000 is gold's 365 day RetentionPeriod × 86400 seconds.
	 */
	static final String GOLD = "SHOW('-n gold -r 31536000') FOR FILESET('data')";
	/**
	 * Silver is event based: -e is its 90 days (7776000 s) and -r is its 30 day MinRetention
	 * (2592000 s).
	 */
	static final String SILVER = "SHOW('-n silver -e 7776000 -r 2592000') FOR FILESET('data')";
	static final String SERVICES = "<serviceclasses>"
			+ "<serviceclass name=\"gold\"><RetentionPeriod>365</RetentionPeriod><RetentionEventBased isEventBased=\"false\"/></serviceclass>"
			+ "<serviceclass name=\"silver\"><RetentionPeriod>90</RetentionPeriod>"
			+ "<RetentionEventBased isEventBased=\"true\"><MinRetention>30</MinRetention></RetentionEventBased></serviceclass>"
			+ "</serviceclasses>";

	@org.junit.Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File root;
	Path config;

	@Before
	public void writeCollectionAndServices() throws IOException
	{
		root = tmp.newFolder("policy dir");
		// The converter gets root and works in utility/config, where it reads the XML inputs and
		// writes all its outputs.
		config = root.toPath().resolve("utility/config");
		Files.createDirectories(root.toPath().resolve("utility/test"));
		Files.createDirectories(config);
		write("collection.xml", "<collection><defaultServiceClass>gold</defaultServiceClass></collection>");
		write("serviceclasses.xml", SERVICES);
	}

	void write(String name, String xml) throws IOException
	{
		// Every file gets an XML declaration prepended, so callers pass only the root element.
		Files.write(config.resolve(name), ("<?xml version=\"1.0\"?>" + xml).getBytes(StandardCharsets.UTF_8));
	}

	static String rule(String name, String matchType, int sequence, String serviceClass, String... conditions)
	{
		StringBuilder xml = new StringBuilder("<Rule name=\"" + name + "\" matchType=\"" + matchType + "\" sequence=\"" + sequence + "\">");
		xml.append("<ServiceClassName>").append(serviceClass).append("</ServiceClassName>");
		// Conditions come in triples of type, condition and value, so a count that is not a
		// multiple of three throws; no value is XML escaped.
		for (int i = 0; i < conditions.length; i += 3) {
			xml.append("<ConditionElement><Type>").append(conditions[i]).append("</Type><Condition>").append(conditions[i + 1])
					.append("</Condition><Value>").append(conditions[i + 2]).append("</Value></ConditionElement>");
		}
		return xml.append("</Rule>").toString();
	}

	void writeRules(String... rules) throws IOException
	{
		write("rules.xml", "<rules>" + String.join("", rules) + "</rules>");
	}

	int convert(int flag)
	{
		return new PolicyConverter(root.getPath(), flag).translateToGPFSRule();
	}

	List<String> lines(String name) throws IOException
	{
		return Files.readAllLines(config.resolve(name));
	}

	List<String> policy(String name) throws IOException
	{
		List<String> lines = lines(name);
		// Blank lines are dropped so that comparisons ignore the spacing the converter puts
		// between rules.
		lines.removeIf(String::isEmpty);
		return lines;
	}

	String where() throws IOException
	{
		// Index 1 is the first rule after the EXTERNAL line, and 7 is the length of " WHERE ", so
		// only the condition text is returned.
		String line = policy(".gpfs.retention.rules").get(1);
		return line.substring(line.indexOf(" WHERE ") + 7);
	}

	File[] retroactiveFiles()
	{
		// Only files with the timestamp prefix count, so the retention rules file in the same
		// folder is never matched.
		return config.toFile().listFiles((dir, name) -> name.startsWith(".gpfs.retroactive.policy.rules."));
	}

	void writeTwoRules() throws IOException
	{
		// "mail" has sequence 1 and is written second, so the expected output shows that rules are
		// ordered by sequence, not by file order.
		writeRules(rule("logs", "all", 2, "gold", "pathName", "is", "/data/logs", "fileSize", "isGreaterThan", "100"),
				rule("mail", "any", 1, "silver", "name", "endsWith", ".eml", "name", "beginsWith", "mail"));
	}

	@Test
	public void convertsRulesInSequenceAndServiceClasses() throws IOException
	{
		writeTwoRules();
		assertEquals(0, convert(0));

		// matchType "any" joins conditions with OR and "all" with AND; for example, pathName "is"
		// /data/logs becomes LIKE '/data/logs%' and fileSize isGreaterThan 100 becomes FILE_SIZE
		// >100. The default rule uses collection.xml's gold class.
		assertEquals(Arrays.asList(EXTERNAL, "RULE 'mail' " + LIST + SILVER + " WHERE NAME LIKE '%.eml' OR NAME LIKE 'mail%'",
				"RULE 'logs' " + LIST + GOLD + " WHERE PATH_NAME LIKE '/data/logs%' AND FILE_SIZE >100",
				"Rule 'defaultRule' " + LIST + GOLD), policy(".gpfs.retention.rules"));
		assertEquals("classname;time_based_retention;event_based_retention;event_based_flag;", lines(".iam.serviceclasses").get(0));
		// The two class rows are compared as a set, so their order in the table does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("gold;31536000;-2;0;", "silver;2592000;7776000;1;")),
				new HashSet<String>(lines(".iam.serviceclasses").subList(1, 3)));
		// No leftover ".new" file may remain after a successful conversion.
		assertFalse(Files.exists(config.resolve(".gpfs.retention.rules.new")));
		assertEquals(0, retroactiveFiles().length);
	}

	@Test
	public void withoutRulesTheDefaultRuleStillHasItsList() throws IOException
	{
		assertEquals(0, convert(0));
		assertEquals(Arrays.asList(EXTERNAL, "Rule 'defaultRule' " + LIST + GOLD), policy(".gpfs.retention.rules"));
	}

	@Test(timeout = 60000)
	public void dryRunOfAThousandRulesEnds() throws IOException
	{
		String[] rules = new String[1000];
		for (int i = 0; i < rules.length; i++) {
			rules[i] = rule("r" + i, "all", i, "gold", "name", "is", "file" + i);
		}
		writeRules(rules);
		assertEquals(0, convert(0));
		// 1002 lines is the EXTERNAL line, the 1000 rules and the default rule.
		assertEquals(1002, policy(".gpfs.retention.rules").size());
	}

	@Test
	public void retroactiveWritesOnlyTheTimestampedFile() throws IOException
	{
		writeTwoRules();
		assertEquals(0, convert(1));

		assertFalse(Files.exists(config.resolve(".gpfs.retention.rules")));
		assertEquals(1, retroactiveFiles().length);
		// The four lines are EXTERNAL, mail, logs and the default rule, the same content that flag
		// 0 would write.
		assertEquals(4, policy(retroactiveFiles()[0].getName()).size());
	}

	@Test
	public void bothWritesTheRulesAndTheTimestampedFile() throws IOException
	{
		writeTwoRules();
		assertEquals(0, convert(2));

		assertEquals(1, retroactiveFiles().length);
		assertEquals(policy(".gpfs.retention.rules"), policy(retroactiveFiles()[0].getName()));
		assertFalse(Files.exists(config.resolve(".gpfs.retention.rules.new")));
	}

	@Test
	public void resolvesUsersAndGroupsToIds() throws IOException
	{
		writeRules(rule("owner", "all", 1, "silver", "userID", "is", "root", "groupID", "isNot", "root", "userID", "isNot", "4242"));
		assertEquals(0, convert(0));
		// The name root resolves to 0 for both user and group, while 4242 is kept as it is.
		assertEquals("USER_ID =0 AND GROUP_ID !=0 AND USER_ID !=4242", where());

		writeRules(rule("owner", "all", 1, "silver", "userID", "is", "nosuchuser"));
		// An unknown user or group name stops the conversion with its own code.
		assertEquals(PolicyConverter.INVALID_USER, convert(0));
		writeRules(rule("owner", "all", 1, "silver", "groupID", "is", "nosuchgroup"));
		assertEquals(PolicyConverter.INVALID_GROUP, convert(0));
	}

	@Test
	public void writesTheConditionOfEachTypeAndCondition() throws IOException
	{
		writeRules(rule("any", "any", 1, "gold", "pathName", "isNot", "/tmp", "pathName", "contains", "arch", "name", "is", "o'hara",
				"name", "isNot", "x", "name", "doesNotContain", "tmp", "userID", "contains", "0", "groupID", "doesNotContain", "root",
				"fileSize", "is", "5", "fileSize", "isLessThan", "10", "lastModified", "before", "2020-01-01", "accessTime", "after",
				"2021-01-01", "name", "equals", "y"));
		assertEquals(0, convert(0));
		// "is" on a name gives NAME= while "equals" gives NAME = ; the apostrophe in o'hara is
		// doubled; contains and doesNotContain on IDs become IN and NOT IN with the resolved ID.
		assertEquals(String.join(" OR ", "PATH_NAME NOT LIKE'/tmp%'", "PATH_NAME LIKE '%arch%'", "NAME= 'o''hara'", "NAME!= 'x'",
				"NAME NOT LIKE '%tmp%'", "USER_ID IN(0)", "GROUP_ID NOT IN(0)", "FILE_SIZE =5", "FILE_SIZE <10",
				"MODIFICATION_TIME < '2020-01-01'", "ACCESS_TIME > '2021-01-01'", "NAME = 'y'"), where());
	}

	@Test
	public void returnsTheCodeOfEachError() throws Exception
	{
		write("serviceclasses.xml", "<serviceclasses><serviceclass name=\"gold\"/></serviceclasses>");
		// A serviceclass without its child elements fails validation against the schema.
		assertEquals(PolicyConverter.PARSER_VALIDATION_ERROR, convert(0));

		write("serviceclasses.xml", SERVICES);
		write("collection.xml", "<collection><defaultServiceClass>platinum</defaultServiceClass></collection>");
		// The default class must be one of the service classes, and platinum is not.
		assertEquals(PolicyConverter.MISSING_DEFAULTSERVICECLASS, convert(0));

		write("collection.xml", "<collection><defaultServiceClass>gold</defaultServiceClass></collection>");
		writeRules(rule("empty", "all", 1, "gold"));
		// A rule without conditions gives a syntax error, and then no rules file is written at
		// all.
		assertEquals(PolicyConverter.GPFS_SYNTAX_ERROR, convert(0));
		assertFalse(Files.exists(config.resolve(".gpfs.retention.rules")));

		// The cast to byte folds the 0 to 255 exit status into the byte range in which it is
		// compared with the constant.
		assertEquals(PolicyConverter.USAGE_ERROR, (byte) main(root.getPath(), "-x"));
	}

	@Test
	public void mainTakesTheLevelsFromTheCollection() throws Exception
	{
		writeTwoRules();
		// TRACE_FILE is a format that takes the root path.
		String trace = String.format(PolicyConverter.TRACE_FILE, root.getPath());
		write("collection.xml", "<collection><tracinglevel>0</tracinglevel><defaultServiceClass>gold</defaultServiceClass></collection>");
		assertEquals(0, main(root.getPath()));
		// The trace file is read even at level 0, so it must exist then too; only level 2 adds the
		// "Entering createPolicy" line.
		assertFalse(new String(Files.readAllBytes(Paths.get(trace)), StandardCharsets.UTF_8).contains("Entering createPolicy"));

		write("collection.xml", "<collection><tracinglevel>2</tracinglevel><defaultServiceClass>gold</defaultServiceClass></collection>");
		assertEquals(0, main(root.getPath()));
		assertTrue(new String(Files.readAllBytes(Paths.get(trace)), StandardCharsets.UTF_8).contains("Entering createPolicy"));
	}

	/** Runs PolicyConverter.main in its own process and returns its exit status. */
	static int main(String... args) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), PolicyConverter.class.getName()));
		command.addAll(Arrays.asList(args));
		// inheritIO sends the child's output to the test's console, and waitFor returns the exit
		// status.
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}
}
