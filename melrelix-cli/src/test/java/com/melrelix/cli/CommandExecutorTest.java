/*
 * Runs the command-line interface's CommandExecutor as admin against a server started inside this
 * JVM, with one test per command family. All tests share the static server, Hazelcast instance,
 * connection and executor that start sets up once. The listener given to the executor puts every
 * printed CommandOutput into outputs and every reported time zone into timeZones. The run helper
 * clears outputs, executes one command line, checks its exit code and returns the joined text, and
 * the tests then read the server's Hazelcast maps directly to confirm the effect. Job and group
 * names differ from test to test because every test sees what the earlier ones left on the shared
 * server, and asynchronous results are awaited by polling with a 30 second limit.
 */
package com.melrelix.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.License;
import com.melrelix.core.Name;
import com.melrelix.core.Program;
import com.melrelix.core.Role;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.stub.server.History;
import com.melrelix.stub.server.Server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per CLI command family, each through CommandExecutor.executeCommand as
 * admin against the server stand-in started in this JVM, checking what is printed and what the
 * server then holds.
 */
class CommandExecutorTest {

	/**
	 * Filled by the executor's listener and cleared by run before each command. A copy-on-write
	 * list lets run and awaitOutput stream over a snapshot while output from a job status
	 * subscription may still be added.
	 */
	private static final List<CommandOutput> outputs = new CopyOnWriteArrayList<>();
	/**
	 * Receives each zone the executor reports after a timezone change. Session takes the first one
	 * with poll, which returns null if nothing arrived, so the following getID fails the test.
	 */
	private static final BlockingQueue<TimeZone> timeZones = new LinkedBlockingQueue<>();
	/**
	 * The operating-system user of this process, used as the user of jobs, in host ACL entries and
	 * as the name of the crontab file in cronImport.
	 */
	private static final String OS_USER = Program.getUserName();

	private static Server server;
	private static HazelcastInstance hazelcast;
	private static CommandConnection connection;
	private static CommandExecutor executor;

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// as the jar's manifest would give it, so the evaluation licence is valid
		Program.setVersion("1." + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + ".0");
		// Binding port 0 on the loopback address lets the system pick a free port, and the socket
		// is closed at once so the server can take that port.
		int port;
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		server = new Server();
		server.start(port);
		hazelcast = server.getHazelcast();
		// The client reaches the server by the loopback address and the port it was started on,
		// logging in with the admin account.
		connection = new CommandConnection("admin", "admin", Connection.Type.COMMAND,
				List.of(new InetSocketAddress("127.0.0.1", port)));
		// The listener reports no HTML support, and the assertions match the printed text as plain
		// strings.
		executor = new CommandExecutor(connection, new CommandListener() {
			@Override
			public void commandOutput(CommandOutput output) {
				outputs.add(output);
			}

			@Override
			public boolean supportsHtml() {
				return false;
			}

			@Override
			public void timeZoneUpdated(TimeZone timeZone) {
				timeZones.add(timeZone);
			}
		});
	}

	@AfterAll
	static void stop() {
		// Both fields are checked for null because start can fail before assigning them. The
		// connection is closed before its server stops.
		if (connection != null)
			connection.close();
		if (server != null)
			server.stop();
	}

	@Test
	void helpAndVersion() {
		// Both 'help' and '?' print help for a command family. The misspelt 'versio' is refused
		// with exit status 2, the code these tests expect for a refused command.
		assertTrue(run(0, "help job add").contains("Add/create the specified job."));
		assertTrue(run(0, "? calendar").contains("calendar copy <name> <name>"));
		String version = run(0, "version full");
		assertTrue(version.contains(Program.getVersion().toString()) && version.contains("Hazelcast"), version);
		String error = run(2, "versio");
		assertTrue(error.contains("Unknown command"), error);
	}

	@Test
	void session() throws Exception {
		Path script = Files.writeString(dir.resolve("script.txt"), "# a comment\njob add /c2/scripted\npwd\n");
		// pwd, history and '!!' all read the state this cd leaves.
		run(0, "cd /c2");
		assertEquals("/c2", run(0, "pwd").trim());
		assertTrue(run(0, "history").contains("cd /c2"));
		assertTrue(run(0, "!!").contains("cd /c2"));
		// The script holds a comment line, a job add and a pwd. After read runs its lines, the job
		// map holding /c2/scripted shows that the add was executed.
		run(0, "read " + script);
		assertNotNull(Hazelcast.getJobMap(hazelcast).get(Name.parse("/c2/scripted")));
		// ls with no argument lists the current group, which is still /c2, so the scripted job
		// appears.
		assertTrue(run(0, "ls").contains("scripted"));
		assertTrue(run(0, "group list /").contains("c2/"));
		run(0, "cd");
		// Setting the zone reports it to the listener, which the poll below reads. An unknown zone
		// is refused with status 2.
		run(0, "timezone set Australia/Sydney");
		assertEquals("Australia/Sydney", timeZones.poll().getID());
		assertTrue(run(0, "timezone print").contains("Australia/Sydney"));
		assertTrue(run(0, "timezone list Australia/Syd").contains("Australia/Sydney"));
		assertTrue(run(0, "date server").contains(String.valueOf(LocalDate.now().getYear())));
		assertTrue(run(2, "timezone set Nowhere/Land").contains("Unknown timezone"));
		assertTrue(run(2, "quit").contains("not supported"));
		// Puts the zone back for later tests. Its status is not checked, and nothing polls the
		// zone it reports.
		run(-1, "timezone set Etc/UTC");
	}

	@Test
	void jobDefinitions() {
		Name name = Name.parse("/c3/hello");
		// The job is built one command per field, then the stored CommandJob is read back to check
		// every field. The two schedule commands add schedules rather than replacing one, which
		// gives 2.
		run(0, "job add /c3/hello Say hello");
		run(0, "job host /c3/hello localhost");
		run(0, "job user /c3/hello " + OS_USER);
		run(0, "job command /c3/hello echo hi");
		run(0, "job property set /c3/hello environment GREETING hello");
		run(0, "job schedule add /c3/hello daily at 10:30");
		run(0, "job schedule add /c3/hello 10 minutes before sunset in London");
		CommandJob job = (CommandJob) Hazelcast.getJobMap(hazelcast).get(name);
		assertEquals("localhost", job.getHostName());
		assertEquals(OS_USER, job.getUserName());
		assertEquals("echo hi", job.getCommand().getCommand());
		assertEquals("hello", job.getProperty("GREETING").getValue());
		assertEquals(2, job.getSchedules().size());

		// job show prints the daily schedule to the second, as 'Daily at 10:30:00'.
		String show = run(0, "job show /c3/hello");
		assertTrue(show.contains("echo hi") && show.contains("Daily at 10:30:00") && show.contains("London"), show);
		assertTrue(run(2, "job show /c3/none").contains("Job /c3/none does not exist"));
		assertTrue(run(0, "job list /c3").contains("Say hello"));
		// Adding an existing name, or giving type without a value, is refused with status 2.
		assertTrue(run(2, "job add /c3/hello").contains("already exists"));
		assertTrue(run(2, "job type /c3/hello").contains("Unsupported argument"));

		// The copy goes into the new subgroup /c3/sub as its only job, and retyping it to sql
		// changes the stored Job.Type.
		run(0, "job copy /c3/hello /c3/sub/copy");
		run(0, "job type /c3/sub/copy sql");
		assertEquals(Job.Type.SQL, Hazelcast.getJobMap(hazelcast).get(Name.parse("/c3/sub/copy")).getType());
		assertTrue(run(0, "job show /c3/sub/copy").contains("SQL"));
		// the delete sends no status update for the job it removes, and its emptied group leaves the tree
		List<Name> updated = new CopyOnWriteArrayList<>();
		// The listener is added only now, so it can see only the update events caused by the
		// delete. includeValue is false because only keys are recorded.
		Hazelcast.getJobStatusMap(hazelcast).addEntryListener(
				(EntryUpdatedListener<Name, Status>) event -> updated.add(event.getKey()), false);
		// After the delete, /c3 keeps its place under the root, and ls on /c3/sub reports that it
		// is not a group. The exit status of ls is not checked.
		run(0, "job delete /c3/sub/copy");
		assertNull(Hazelcast.getJobMap(hazelcast).get(Name.parse("/c3/sub/copy")));
		assertFalse(Hazelcast.getGroupTreeMap(hazelcast).containsEntry(Name.parse("/c3"), Name.parse("/c3/sub")));
		assertTrue(Hazelcast.getGroupTreeMap(hazelcast).containsEntry(Name.ROOT, Name.parse("/c3")));
		assertTrue(run(-1, "ls /c3/sub").contains("not a group"));
		// Waits 100 ms for any late update event before checking that none named the deleted job.
		sleep();
		assertFalse(updated.contains(Name.parse("/c3/sub/copy")), updated.toString());
	}

	@Test
	void jobControl() {
		// sleep 30 keeps the run alive long enough for the second start to be refused and for the
		// kill to reach it.
		Name name = commandJob("/c4/sleep", "sleep 30");
		run(0, "job bypass /c4/sleep");
		// The mode is read back from the stored job. Once the job is enabled it can be started.
		assertEquals(Job.Mode.BYPASS, Hazelcast.getJobMap(hazelcast).get(name).getMode());
		run(0, "job enable /c4/sleep");
		assertTrue(run(0, "job start /c4/sleep").contains("Job started"));
		awaitStatus(name, status -> status.getState() == Status.State.RUNNING);
		assertTrue(run(2, "job start /c4/sleep").contains("already running"));
		assertTrue(run(0, "job kill /c4/sleep").contains("Job action sent"));
		// Waits until the kill shows as a KILLED result on an inactive status, so the disable acts
		// on a stopped job.
		awaitStatus(name, status -> status.getResult() == Status.Result.KILLED && status.isInactive());
		run(0, "job disable /c4/sleep");
		// Once the job is disabled, a start is refused and the stored state is DISABLED.
		assertTrue(run(2, "job start /c4/sleep").contains("disabled"));
		assertEquals(Status.State.DISABLED, Hazelcast.getJobStatusMap(hazelcast).get(name).getState());
	}

	@Test
	void jobStatus() {
		// exit 3 makes the run fail with exit value 3, which is checked both in the printed table
		// and in the stored status.
		Name name = commandJob("/c5/fail", "exit 3");
		run(0, "job enable /c5/fail");
		// The subscription delivers status changes as outputs for 30 seconds, so the failure is
		// printed asynchronously. awaitOutput finds it among the outputs gathered since the job
		// start's run call.
		run(0, "job status subscribe 30 seconds /c5/fail");
		run(0, "job start /c5/fail");
		// An inactive status with a known result means the run has finished.
		awaitStatus(name, status -> status.isInactive() && status.getResult() != Status.Result.UNKNOWN);
		awaitOutput(output -> output.getOutput().contains("Error /c5/fail (3)"));
		String status = run(0, "job status full /c5/fail");
		// (?s) lets .* cross lines. The pattern wants the job name, Stopped and Error separated by
		// whitespace, and later a 3 standing alone between whitespace as the exit value column.
		assertTrue(status.contains("Error") && status.matches("(?s).*/c5/fail\\s+Stopped\\s+Error\\s+.*\\s3\\s.*"), status);
		// The failed filter lists the job and the success filter does not.
		assertTrue(run(0, "job status failed").contains("/c5/fail"));
		assertFalse(run(0, "job status success").contains("/c5/fail"));
		run(0, "job status unsubscribe");
		Status stored = Hazelcast.getJobStatusMap(hazelcast).get(name);
		assertEquals(Status.Result.ERROR, stored.getResult());
		assertEquals(3, stored.getExitValue());
	}

	@Test
	void jobHistoryAndOutput() {
		// Both jobs are created but not yet enabled. The trigger starts second when hello ends
		// with success.
		Name hello = commandJob("/c6/hello", "echo hi");
		Name second = commandJob("/c6/second", "echo second");
		run(0, "job trigger add /c6/second success /c6/hello");
		// the listening job first: a mode change while the other job's status event is handled
		// can leave a stale mode in the mode cache
		run(0, "job enable /c6/second");
		run(0, "job enable /c6/hello");
		run(0, "job start /c6/hello");
		// Awaiting second's success shows that hello ran, succeeded and fired the trigger.
		awaitStatus(second, status -> status.getResult() == Status.Result.SUCCESS);

		// a change of mode keeps the run's output
		run(0, "job disable /c6/hello");
		assertEquals("hi", run(0, "job output /c6/hello").trim());
		String history = run(0, "job history /c6/hello");
		assertTrue(history.contains("Success") && !history.contains("Unknown"), history);
		// The full history of second over the last hour names hello, the job whose success started
		// it.
		assertTrue(run(0, "job history full /c6/second last 1 hours").contains("/c6/hello"));
		assertTrue(run(0, "job history clear /c6/hello").contains("cleared"));
		// Reads the status service directly over the whole time range from 0 to Long.MAX_VALUE, so
		// no stored run of hello is left, and job output then has nothing to show.
		assertTrue(server.getJobStatusManager().getStatusService().getStatuses(hello, 0, Long.MAX_VALUE).isEmpty());
		assertTrue(run(2, "job output /c6/hello").contains("no output"));
	}

	@Test
	void changeHistory() {
		Name name = Name.parse("/c7/a");
		run(0, "job add /c7/a");
		run(0, "job command /c7/a echo second version");
		// The add and the command change give two recorded changes, Created and Updated, which
		// History.getChanges counts as 2.
		String changes = run(0, "job changes /c7/a");
		assertTrue(changes.contains("Created") && changes.contains("Updated"), changes);
		assertTrue(run(0, "job diff /c7/a -1 0").contains("second version"));
		assertEquals(2, History.getChanges(name, ChangeQuery.Type.JOB).size());
		// Without an id, change show prints the command update of /c7/a that was just made.
		String change = run(0, "change show");
		assertTrue(change.matches("(?s).*Updated\\s+job\\s+/c7/a.*"), change);
		assertTrue(run(0, "change list last 1 hours").contains("Update"));

		// A host ACL for a new role is recorded as a change of the host ACLs as a whole, which
		// change show then names. The role's ACL is deleted at the end of the test.
		run(0, "host acl set c7role root@localhost");
		String hostChange = run(0, "change show");
		assertTrue(hostChange.matches("(?s).*ACL\\s+/.melrelix/acls/hosts.*"), hostChange);
		// the stand-in starts with the admin role's host ACL, so this is an update of the host ACLs
		assertTrue(run(0, "host acl changes").contains("Updated"));
		assertTrue(run(0, "host acl diff").contains("c7role root@localhost"));
		run(0, "host acl delete c7role");
	}

	@Test
	void jobDiffWithoutChangesShowsLastChange() {
		run(0, "job add /c7/diff");
		run(0, "job command /c7/diff echo second version");
		// like the other diff commands, no change ids compare the previous version with the current
		assertTrue(run(0, "job diff /c7/diff").contains("second version"));
	}

	@Test
	void jobConfirmSetOnTheJobIsAsked() {
		run(0, "job add /c7/confirm");
		run(0, "job property set /c7/confirm :job-confirm enabled");
		// The :job-confirm property set on the job itself makes start ask for confirmation and
		// print how to append 'confirm'. The status is not checked.
		assertTrue(run(-1, "job start /c7/confirm").contains("Append 'confirm'"));
	}

	@Test
	void calendars() throws Exception {
		// A one-event iCalendar holding an all-day event, written to the temporary directory and
		// added by its file URI.
		Path ics = Files.writeString(dir.resolve("holidays.ics"), "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//test//EN\n"
				+ "BEGIN:VEVENT\nUID:1@test\nDTSTART;VALUE=DATE:20301225\nDTEND;VALUE=DATE:20301226\n"
				+ "SUMMARY:Christmas\nEND:VEVENT\nEND:VCALENDAR\n");
		// The add prints the stored URI after 'iCalendar ' and before ' ('. The captured group is
		// used for every lookup because its form can differ from ics.toUri().
		Matcher added = Pattern.compile("iCalendar (\\S+) \\(").matcher(run(0, "icalendar add " + ics.toUri()));
		assertTrue(added.find());
		URI uri = URI.create(added.group(1));
		assertNotNull(Hazelcast.getICalendarMap(hazelcast).get(uri));
		assertTrue(run(0, "icalendar list").contains(uri.toString()));

		Name name = Name.parse("/c8/work");
		run(0, "calendar add /c8/work Working days");
		// named as given, the iCalendar is the one added, kept by its normalised URI
		run(0, "calendar exclude add /c8/work " + ics.toUri());
		// The calendar holds the iCalendar among its exclusive calendars under the stored URI.
		Calendar calendar = Hazelcast.getCalendarMap(hazelcast).get(name);
		assertTrue(calendar.getExclusiveCalendars().contains(uri));
		assertTrue(run(0, "calendar show /c8/work").contains(uri.toString()));
		assertTrue(run(0, "calendar list").contains("Working days"));
		commandJob("/c8/job", "true");
		// Assigning the calendar to a job makes calendar jobs list that job, and makes deleting
		// the iCalendar fail while /c8/work uses it.
		run(0, "job calendar set /c8/job /c8/work");
		assertTrue(run(0, "calendar jobs /c8/work").contains("/c8/job"));
		// found by the URI as given too
		assertTrue(run(2, "icalendar delete " + ics.toUri()).contains("used by /c8/work"));
		// copy and delete act on /c8/copy only, which leaves /c8/work and its exclusion in place
		// for the refresh.
		run(0, "calendar copy /c8/work /c8/copy");
		run(0, "calendar delete /c8/copy");
		assertNull(Hazelcast.getCalendarMap(hazelcast).get(Name.parse("/c8/copy")));
		assertTrue(run(0, "calendar refresh /c8/work").contains("iCalendars updated"));
	}

	@Test
	void properties() {
		Name group = Name.parse("/c9");
		// Two properties on the group, one of them a secret environment property, give the group 2
		// entries; deleting COUNT leaves 1.
		run(0, "property set /c9 variable COUNT 3");
		run(0, "property set /c9 secret environment TOKEN abc");
		assertEquals(2, Hazelcast.getPropertyMap(hazelcast).get(group).size());
		String list = run(0, "property list /c9");
		assertTrue(list.contains("COUNT") && list.contains("secret environment"), list);
		run(0, "property delete /c9 COUNT");
		assertEquals(1, Hazelcast.getPropertyMap(hazelcast).get(group).size());
		// Deleting a name the group does not hold is refused.
		assertTrue(run(2, "property delete /c9 NOSUCH").contains("does not exist"));
		// The unset is made on /c9/job, below the group that holds TOKEN, and shows in the full
		// property list of /c9/job.
		run(0, "property unset /c9/job TOKEN");
		assertTrue(run(0, "property list full /c9/job").contains("unset"));
	}

	@Test
	void accessControl() {
		// Read and execute for everyone form one ACL entry on /c10. An unknown permission is
		// refused, and deleting the entry leaves the group with no ACL entries.
		run(0, "acl set /c10 everyone read execute");
		assertEquals(1, Hazelcast.getACLMap(hazelcast).get(Name.parse("/c10")).size());
		assertTrue(run(0, "acl list /c10").contains("everyone"));
		assertTrue(run(2, "acl set /c10 everyone fly").contains("Unsupported argument"));
		run(0, "acl delete /c10 everyone");
		assertTrue(Hazelcast.getACLMap(hazelcast).get(Name.parse("/c10")).isEmpty());

		// Host ACLs are kept per role in their own map. Deleting a role's host ACLs a second time
		// is refused, and an invalid regex is reported together with the pattern given.
		run(0, "host acl set c10role " + OS_USER + "@localhost");
		assertEquals(1, Hazelcast.getACLHostMap(hazelcast).get("c10role").size());
		assertTrue(run(0, "host acl list c10role").contains(OS_USER + "@localhost"));
		run(0, "host acl delete c10role");
		assertTrue(run(2, "host acl delete c10role").contains("has no host ACLs"));
		assertTrue(run(2, "host acl delete c10role regex:[").contains("Invalid host regex - ["));

		// Protected names are kept by type, and deleting the only protected host leaves no HOST
		// key at all.
		run(0, "protected host add secret.example.com");
		assertTrue(Hazelcast.getProtectedNames(hazelcast).containsEntry(Protected.Type.HOST, "secret.example.com"));
		assertTrue(run(0, "protected host list").contains("secret.example.com"));
		run(0, "protected host delete secret.example.com");
		assertFalse(Hazelcast.getProtectedNames(hazelcast).containsKey(Protected.Type.HOST));

		// a protected user is for the host ACLs that name it, not for the admin role's *@*
		run(0, "protected user add c10user");
		// Setting the protected user as the job's user is refused, and the message names both the
		// user and the host.
		commandJob("/c10/job", "true");
		assertTrue(run(2, "job user /c10/job c10user").contains("Insufficient permission to execute jobs as c10user@localhost"));
		run(0, "protected user delete c10user");
	}

	@Test
	void usersAndRoles() throws Exception {
		// The user gets the role and a password, and authenticateUser with that password returns a
		// non-null result.
		run(0, "role add c11ops Operators");
		run(0, "user add c11bob Bob Smith");
		run(0, "user role add c11bob c11ops");
		run(0, "user password c11bob s3cret");
		User user = Hazelcast.getUserMap(hazelcast).get("c11bob");
		assertTrue(user.hasRole("c11ops"));
		assertNotNull(server.getUserService().authenticateUser("c11bob", "s3cret"));
		assertTrue(run(0, "user list full c11bob").contains("c11ops"));
		assertTrue(run(0, "role list").contains("Operators"));
		run(0, "role description c11ops Operations");
		assertEquals("Operations", Hazelcast.getRoleMap(hazelcast).get("c11ops").getDescription());
		// The user and the role are deleted, and deleting the role a second time is refused. The
		// admin role is still present after the status service reload.
		run(0, "user delete c11bob");
		run(0, "role delete c11ops");
		assertNull(Hazelcast.getUserMap(hazelcast).get("c11bob"));
		assertNull(Hazelcast.getRoleMap(hazelcast).get("c11ops"));
		assertTrue(run(2, "role delete c11ops").contains("does not exist"));
		assertTrue(run(0, "user service show").contains("Map"));
		assertTrue(run(0, "status service reload").contains("Memory"));
		assertNotNull(Hazelcast.getRoleMap(hazelcast).get(Role.ADMIN_NAME));
	}

	@Test
	void configs() {
		// The stored value is read through Number, so any integer type compares equal to 7.
		String name = "melrelix.status.subscribe.date.rows";
		run(0, "config set " + name + " 7");
		assertEquals(7, ((Number) Hazelcast.getConfigMap(hazelcast).get(name).getValue()).intValue());
		assertTrue(run(0, "config show " + name).contains("7"));
		assertTrue(run(0, "config list subscribe").contains(name));
		// A non-number is refused. Unset returns the config to its default, and the changes list
		// records the update.
		assertTrue(run(2, "config set " + name + " lots").contains("Invalid value"));
		run(0, "config unset " + name);
		assertTrue(Hazelcast.getConfigMap(hazelcast).get(name).isDefault());
		assertTrue(run(0, "config changes " + name).contains("Updated"));
	}

	@Test
	void cluster() {
		// The UUID of the connection's Hazelcast client is the key of this connection in the
		// connection map, and the full list prefixes it with '> '.
		String id = connection.getHazelcast().getLocalEndpoint().getUuid();
		assertNotNull(Hazelcast.getConnectionMap(hazelcast).get(id));
		assertTrue(run(0, "connection list full").contains("> " + id));
		assertTrue(run(0, "agent list").contains("SSH agent"));
		assertTrue(run(0, "server list").contains("Connected"));
		assertTrue(run(0, "cluster info members").contains("\"lite\": false"));
		// queue list takes a pattern with *, so command* matches the command queue.
		assertTrue(run(0, "queue list command*").contains("command.queue"));
		assertTrue(run(0, "queue flush job.status").contains("flushed"));
		assertTrue(run(2, "queue delete no.such.queue").contains("does not exist"));
		run(0, "announce info hello");
		assertTrue(run(0, "topic list full").contains("announcements"));
	}

	@Test
	void licences() throws Exception {
		// The server holds an evaluation licence, which is valid because start set the version
		// from the day's date.
		String licence = run(0, "server license");
		assertTrue(licence.contains("Evaluation"), licence);
		// The instance id is 36 characters of hex digits and hyphens, the text form of a UUID.
		assertTrue(run(0, "server license instance").trim().matches("[0-9a-f-]{36}"));
		assertTrue(run(0, "server limits").contains("maxJobs"));
		// The regex keeps only the number between maxJobs and '/'. For example 'maxJobs 12/100'
		// gives 12, which must equal the number of stored jobs.
		assertEquals(Hazelcast.getJobMap(hazelcast).size(),
				Integer.parseInt(run(0, "server limits").replaceAll("(?s).*maxJobs\\s+(\\d+)/.*", "$1")));
		// A missing file and an unreadable licence file are both reported in the printed text.
		assertTrue(run(-1, "server license load " + dir.resolve("none.yaml")).contains("does not exist"));
		Path bad = Files.writeString(dir.resolve("bad.yaml"), "type: [not a licence");
		assertTrue(run(-1, "server license load " + bad).contains("Cannot read license"));

		// each start counts since the limits epoch (the server's start); a start past the maximum is refused
		assertFalse(run(0, "server limits full").contains("1970"));
		commandJob("/c14/job", "true");
		run(0, "job enable /c14/job");
		// One start raises the server's execution counter by exactly 1.
		long executions = Hazelcast.getLicenseLimitsServerExecutions(hazelcast).get();
		run(0, "job start /c14/job");
		assertEquals(executions + 1, Hazelcast.getLicenseLimitsServerExecutions(hazelcast).get());
		License evaluation = server.getLicense();
		// A licence whose MAX_EXECUTIONS equals the count already reached makes the next start
		// exceed it. The finally puts the evaluation licence back even if the assertion fails,
		// because later steps start jobs.
		server.setLicense(new License(Program.getVersion()).addProperty(License.MAX_EXECUTIONS, executions + 1));
		try {
			assertTrue(run(2, "job start /c14/job").contains("could not be executed"));
		} finally {
			server.setLicense(evaluation);
		}

		// and against a licensed user whose home the job is in, up to its licence's maximum, until reset
		awaitStatus(Name.parse("/c14/job"), Status::isInactive);
		// The user's licence expires 86400000 ms, one day, from now and allows 1 execution. With
		// /c14 as the user's home, starts of /c14/job count against it.
		User owner = new User("c14user", "C14 User").setHome(Name.parse("/c14"));
		owner.setLicense(new License(License.Type.USER, new java.util.Date(System.currentTimeMillis() + 86400000L))
				.addProperty(License.MAX_EXECUTIONS, 1));
		Hazelcast.getUserMap(hazelcast).put("c14user", owner);
		// Resetting a user that has no limits is refused.
		assertTrue(run(2, "user limits reset c14none").contains("No limits for user c14none"));
		run(0, "job start /c14/job");
		awaitStatus(Name.parse("/c14/job"), Status::isInactive);
		// After one start the limits read 1/1, so the next start is refused. The reset brings the
		// count back to 0/1, and the job starts again.
		assertTrue(run(0, "user limits c14user").matches("(?s).*maxExecutions\\s+1/1.*"));
		assertTrue(run(2, "job start /c14/job").contains("could not be executed"));
		run(0, "user limits reset c14user");
		assertTrue(run(0, "user limits c14user").matches("(?s).*maxExecutions\\s+0/1.*"));
		run(0, "job start /c14/job");
	}

	@Test
	void announcements() throws Exception {
		BlockingQueue<Announcement> received = new LinkedBlockingQueue<>();
		// The test listens on the announcement topic itself and removes the listener in finally,
		// so the listener does not outlive the test.
		String id = Hazelcast.getAnnouncementTopic(hazelcast).addMessageListener(message -> received.add(message.getMessageObject()));
		try {
			assertTrue(run(0, "announce warn Disk space low").contains("Announcement sent"));
			// poll waits up to 10 seconds. A null result, meaning nothing was delivered, fails at
			// the next line.
			Announcement announcement = received.poll(10, TimeUnit.SECONDS);
			assertEquals("Disk space low", announcement.getMessage());
			assertEquals(Announcement.Level.WARN, announcement.getLevel());
			// An unknown level is refused.
			assertTrue(run(2, "announce shout hi").contains("Unsupported argument"));
		} finally {
			Hazelcast.getAnnouncementTopic(hazelcast).removeMessageListener(id);
		}
	}

	@Test
	void exportAndImport() {
		commandJob("/c16/a", "echo a");
		run(0, "property set /c16 variable X 1");
		Path file = dir.resolve("c16.yaml");
		// Without a file, export prints the YAML. With a file and relative, it writes the file and
		// prints the counts, here 1 job and 1 property.
		assertTrue(run(0, "export /c16").contains("name: /c16/a"));
		assertTrue(run(0, "export /c16 " + file + " relative").contains("Exported 1 job & 1 property."));
		assertTrue(Files.exists(file));
		// ImportCommand and LicenseLoadCommand print to the listener themselves, so the exit status
		// is not theirs (-1: not checked)
		assertTrue(run(-1, "import /c16copy " + file).contains("Append 'confirm'"));
		assertNull(Hazelcast.getJobMap(hazelcast).get(Name.parse("/c16copy/a")));
		// With confirm, the job and the group property are created under /c16copy.
		assertTrue(run(0, "import /c16copy " + file + " confirm -- copy").contains("Imported"));
		assertEquals("echo a", ((CommandJob) Hazelcast.getJobMap(hazelcast).get(Name.parse("/c16copy/a"))).getCommand().getCommand());
		assertEquals(1, Hazelcast.getPropertyMap(hazelcast).get(Name.parse("/c16copy")).size());
		// An extra argument that is not a property definition is refused.
		assertTrue(run(2, "import /c16copy " + file + " bogus").contains("Invalid property definition - bogus"));
	}

	@Test
	void importBringsBackRolesAndUsers() {
		// The role and the user are exported from the root and deleted, then brought back by
		// importing the file with confirm. Their descriptions show that they came from the file.
		run(0, "role add c16role imported");
		run(0, "user add c16user imported");
		Path file = dir.resolve("c16users.yaml");
		run(0, "export roles users / " + file);
		run(0, "user delete c16user");
		run(0, "role delete c16role");
		assertTrue(run(-1, "import roles users / " + file + " confirm").contains("Imported"));
		assertEquals("imported", Hazelcast.getRoleMap(hazelcast).get("c16role").getDescription());
		assertEquals("imported", Hazelcast.getUserMap(hazelcast).get("c16user").getDescription());
	}

	@Test
	void cronImport() throws IOException {
		// The crontab file is named after the OS user. The jobs appear under /c17/ followed by
		// that name, each named after its command's file name.
		Path crontab = Files.writeString(dir.resolve(OS_USER), "MAILTO=ops@example.com\n30 2 * * 1-5 /usr/bin/backup --full\n@daily /usr/bin/cleanup\n");
		// enable creates the jobs enabled, and Europe/Paris sets their time zone. The backup job
		// gets its one cron schedule.
		String result = run(0, "cron import enable /c17 localhost " + crontab + " Europe/Paris");
		assertTrue(result.contains("/c17/" + OS_USER + "/backup") && result.contains("created"), result);
		Job backup = Hazelcast.getJobMap(hazelcast).get(Name.parse("/c17/" + OS_USER + "/backup"));
		assertEquals(Job.Mode.ENABLED, backup.getMode());
		assertEquals("Europe/Paris", backup.getTimeZone().getID());
		assertEquals(1, backup.getSchedules().size());
		assertNotNull(Hazelcast.getJobMap(hazelcast).get(Name.parse("/c17/" + OS_USER + "/cleanup")));
		// A path that does not exist is refused.
		assertTrue(run(2, "cron import /c17 localhost " + dir.resolve("nothing")).contains("is not a file or directory"));
	}

	/**
	 * A command job on this machine, run as this process's user (so without sudo).
	 */
	private static Name commandJob(String name, String command) {
		// Every step is checked for status 0, so any refused step fails the calling test at once.
		run(0, "job add " + name);
		run(0, "job host " + name + " localhost");
		run(0, "job user " + name + " " + OS_USER);
		run(0, "job command " + name + " " + command);
		return Name.parse(name);
	}

	/**
	 * Runs a command line and checks its exit status (unless -1).
	 *
	 * @return everything it printed
	 */
	private static String run(int status, String command) {
		// Cleared first, so both the returned text and a later awaitOutput see only output from
		// this command onwards.
		outputs.clear();
		int code = executor.executeCommand(command);
		// The outputs are joined with newlines. On a wrong status, the failure message includes
		// that text.
		String text = outputs.stream().map(CommandOutput::getOutput).collect(Collectors.joining("\n"));
		if (status >= 0)
			assertEquals(status, code, command + " printed:\n" + text);
		return text;
	}

	private static void awaitStatus(Name name, Predicate<Status> condition) {
		// Polls every 100 ms for up to 30 seconds. A null status, meaning the job is not yet in
		// the status map, counts as not met, and the failure message shows the last status.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Status status = Hazelcast.getJobStatusMap(hazelcast).get(name);
			if (status != null && condition.test(status))
				return;
			sleep();
		}
		fail("status of " + name + ": " + Hazelcast.getJobStatusMap(hazelcast).get(name));
	}

	private static void awaitOutput(Predicate<CommandOutput> condition) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Tests every output since the last run call, including those added while waiting.
			if (outputs.stream().anyMatch(condition))
				return;
			sleep();
		}
		fail("no such output in " + outputs.stream().map(CommandOutput::getOutput).collect(Collectors.toList()));
	}

	private static void sleep() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the interrupt is not lost.
			Thread.currentThread().interrupt();
		}
	}
}
