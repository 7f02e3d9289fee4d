/*
 * Unit tests that build core values directly and assert on what they report, parse, match or
 * refuse. The only shared value is the job name used as the subject of most statuses, filters,
 * ACLs and jobs. One test sets a system property and clears it in a finally block, so the tests
 * stay independent of order.
 */
package com.melrelix.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.job.ConsolidatedStatus;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusConsolidator;
import com.melrelix.core.job.Trigger;
import com.melrelix.core.security.ACL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules that jobs rest on: statuses, periods and times, filters, ACLs, licences and settings.
 */
class CoreRulesTest {

	private static final Name JOB = Name.parse("/demo/hello");

	@Test
	void statusStatesResultsAndFilters() {
		// A job whose mode is DISABLED yields a status in state DISABLED without a state being
		// passed in.
		assertEquals(Status.State.DISABLED, new Status(JOB, Job.Mode.DISABLED).getState());
		Status stopped = new Status(JOB, Status.State.STOPPED);
		assertEquals(Status.Result.SUCCESS, stopped.getResult());
		assertTrue(stopped.isInactive());
		assertTrue(new Status(JOB, Status.State.RUNNING).isActive());
		// Only the exit value differs from the stopped status above, yet the result becomes a
		// failure, so the result depends on the exit value as well as the state.
		Status failed = new Status(JOB, Status.State.STOPPED).setExitValue(3);
		assertTrue(failed.getResult().isFailed());
		assertEquals(3, failed.getExitValue());

		// The filter is built from words, and "failed" selects by result, not by state: it matches
		// the stopped status with exit value 3 but not the stopped status that succeeded.
		Status.Filter filter = new Status.Filter(List.of("failed"));
		assertTrue(filter.matches(failed));
		assertFalse(filter.matches(stopped));
		assertTrue(new Status.Filter(List.of("running")).matches(new Status(JOB, Status.State.RUNNING)));
	}

	@Test
	void consolidatorFoldsEachRunWithItsTriggers() {
		Trigger trigger = new Trigger(Name.parse("/demo/first"));
		// The five statuses should fold into two runs. STARTING with a trigger, then RUNNING and
		// STOPPED, form the first run. The second STARTING opens a run with no trigger, which ends
		// with the KILLED result.
		List<ConsolidatedStatus> runs = StatusConsolidator.consolidate(List.of(
				new Status(JOB, Status.State.STARTING).setTrigger(trigger),
				new Status(JOB, Status.State.RUNNING),
				new Status(JOB, Status.State.STOPPED),
				new Status(JOB, Status.State.STARTING),
				new Status(JOB, Status.Result.KILLED)));
		assertEquals(2, runs.size());
		// Only the text of each trigger is compared, not the trigger objects themselves.
		assertEquals(List.of(trigger.getText()), runs.get(0).getTriggers().stream().map(Trigger::getText).toList());
		assertTrue(runs.get(1).getTriggers().isEmpty());
		assertEquals(Status.Result.KILLED, runs.get(1).getResult());
	}

	@Test
	void periodsAndTimesParseAndFormat() {
		Period period = new Period("90 minutes");
		// Ninety minutes is 90 × 60 = 5400 seconds.
		assertEquals(90 * 60, period.getSeconds());
		// Formatting and parsing again must give an equal period.
		assertEquals(period, new Period(period.toString(true)));
		assertEquals(new Period(2, Period.Unit.HOUR), new Period("2", Period.Unit.HOUR));
		assertTrue(new Period("1 day").compareTo(new Period("23 hours")) > 0);
		// Integer.MAX_VALUE years in milliseconds is far beyond a long, and the result is expected
		// to stop at Long.MAX_VALUE.
		assertEquals(Long.MAX_VALUE, new Period(Integer.MAX_VALUE, Period.Unit.YEAR).getMilliseconds());
		assertThrows(IllegalArgumentException.class, () -> new Period("soon"));

		Time time = new Time("07:05");
		assertEquals(7, time.getHour());
		assertEquals(5, time.getMinute());
		assertEquals(time.toString(), new Time(time.toString()).toString());
		// The comparison is by clock time, so 06:00:00 comes before 07:05.
		assertTrue(new Time(6, 0, 0).compareTo(time) < 0);
	}

	@Test
	void dayRangeOfOneDayIsThatDay() {
		assertEquals(Set.of(Day.MONDAY), Day.range(Day.MONDAY, Day.MONDAY));
	}

	@Test
	void splitSkipsLeadingWhitespace() {
		// The leading spaces give no empty first token, and the quoted "b c" stays as one token
		// without its quotes.
		assertArrayEquals(new String[] {"a", "b c"}, StringUtils.split("  a 'b c'"));
	}

	@Test
	void filtersMatchNamesAndText() {
		assertTrue(Filter.getFilter("/demo/*").matches(JOB));
		assertFalse(Filter.getFilter("/other/*").matches(JOB));
		assertTrue(Filter.getFilter("hel?o").matches("hello"));
		// A filter made with no arguments matches this name.
		assertTrue(new Filter().matches(JOB));
		assertTrue(new Filter("ell", Filter.Type.CONTAINS).matches("hello"));
		// CONTAINS finds "ell" inside "hello", but STARTS_WITH does not, because "hello" begins
		// with "h".
		assertFalse(new Filter("ell", Filter.Type.STARTS_WITH).matches("hello"));
	}

	@Test
	void aclPermissionsAreBits() {
		ACL acl = new ACL(JOB, "operators", ACL.Permission.READ, ACL.Permission.EXECUTE);
		assertTrue(acl.hasPermission(ACL.Permission.EXECUTE));
		assertFalse(acl.hasPermission(ACL.Permission.WRITE));
		acl.addPermissions(ACL.Permission.WRITE.getValue());
		assertTrue(acl.hasPermission(ACL.Permission.WRITE));
		// Permissions are single bits, and adding one ORs its value into the ACL's value.
		assertEquals(ACL.Permission.READ.getValue() | ACL.Permission.EXECUTE.getValue() | ACL.Permission.WRITE.getValue(),
				acl.getValue());
	}

	@Test
	void evaluationLicenceKeepsItsLimitsAndUnsignedLicencesAreRefused() throws IOException {
		// A null version gives an evaluation licence with no job limit and command jobs allowed.
		License evaluation = new License(new Version(null));
		assertTrue(evaluation.isValid());
		assertTrue(evaluation.isActive());
		assertEquals(License.Type.EVALUATION, evaluation.getType());
		assertEquals(Long.MAX_VALUE, evaluation.getMaxJobs());
		assertTrue(evaluation.getBooleanProperty(License.COMMAND_JOBS));
		// With this version the licence reports expired, is no longer an active evaluation, and
		// falls back to five jobs and one server.
		License expired = new License(new Version("1.200101.0"));
		assertTrue(expired.isExpired());
		assertFalse(expired.isActiveEvaluation());
		assertEquals(5, expired.getMaxJobs());
		assertEquals(1, expired.getMaxServers());

		String text = "type: PERPETUAL\nlicensee: Someone\nissued: 1 Jan 2026\nexpires: 1 Jan 2036\n"
				+ "servers: 4\njobs: -1\nsignature: bm90IGEgc2lnbmF0dXJl\n";
		// The text has every field, but its signature does not verify, so the licence is not
		// valid.
		License forged = new License(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		assertFalse(forged.verifySignature());
		assertFalse(forged.isValid());
	}

	@Test
	void configsGiveTypedDefaultsAndOverrides() {
		assertEquals(Integer.valueOf(5701), Configs.get("MELRELIX_SERVER_PORT"));
		assertEquals(new Period("1 minute"), Configs.<Period>get("melrelix.job.default.limit.start"));
		System.setProperty("melrelix.output.lines.head", "7");
		try {
			assertEquals(Integer.valueOf(7), Configs.get("melrelix.output.lines.head"));
			System.setProperty("melrelix.output.lines.head", "many");
			// An override that cannot be parsed as a number is ignored, and the default is
			// returned.
			assertEquals(Configs.getDefault("melrelix.output.lines.head"), Configs.get("melrelix.output.lines.head"));
		} finally {
			// Clearing the property keeps the override out of any test that runs later.
			System.clearProperty("melrelix.output.lines.head");
		}
	}

	@Test
	void diffWithHiddenSecretsKeepsTheJobsSecrets() {
		Job before = new com.melrelix.core.job.CommandJob(JOB).setProperty(new Property("TOKEN", "one", Property.Type.ENVIRONMENT, true));
		Job after = new com.melrelix.core.job.CommandJob(JOB).setProperty(new Property("TOKEN", "two", Property.Type.ENVIRONMENT, true));
		// The diff shows Property.HIDDEN in place of the secret values, while each job still holds
		// its own value.
		assertTrue(before.diff(after).toString().contains(Property.HIDDEN));
		assertEquals("one", before.getProperty("TOKEN").getValue());
		assertEquals("two", after.getProperty("TOKEN").getValue());
	}

	@Test
	void hostAclRegexKeepsItsCase() {
		// \S (not white space) must not become \s (white space)
		com.melrelix.core.security.HostACL acl = new com.melrelix.core.security.HostACL("ops", "regex:\\S+@\\S+");
		// The pattern is checked against the user and the host given, here bob and build01.
		assertTrue(acl.matches("bob", "build01"));
		assertEquals("regex:\\S+@\\S+", acl.getPattern());
		// glob and type words still ignore case, as stored before
		assertEquals("bob@*.example.com", new com.melrelix.core.security.HostACL("ops", "GLOB:Bob@*.Example.COM").getPattern());
	}
}
