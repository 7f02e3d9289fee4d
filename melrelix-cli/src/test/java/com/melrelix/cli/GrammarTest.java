/*
 * Checks that the generated command parser turns one sample command of each family into the
 * expected rule context, with its accessors and child positions holding the expected text. Each
 * row pairs a command, the context class to find somewhere in its parse tree, and a check run on
 * that context. The single test wraps every row in an Executable, so one failing row does not hide
 * the others. Any syntax error fails a row through its own error listener, and the child and
 * strings helpers read children by position or list their texts.
 */
package com.melrelix.cli;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.melrelix.cli.antlr.CommandsLexer;
import com.melrelix.cli.antlr.CommandsParser;
import com.melrelix.cli.antlr.CommandsParser.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The generated parser gives, for one command of each family, the rule context and the accessors
 * and child positions (getChild/childEquals/getStrings) that CommandExecutor reads.
 */
class GrammarTest {

	/**
	 * The type parameter of each row ties the check's argument to the context class, so a check
	 * can call accessors of that context without a cast.
	 */
	private static final List<Row<?>> ROWS = List.of(
			row("help job add", HelpContext.class, c -> {
				// The help context holds the "job" word as its name, and the following words as a
				// list of tokens.
				assertEquals("job", c.name().getText());
				assertEquals("add", c.token(0).getText());
			}),
			row("version full", VersionContext.class, c -> assertNotNull(c.full())),
			row("cd /demo", DirectorySetContext.class, c -> assertEquals("/demo", c.uri().getText())),
			row("timezone set Europe/Paris", TimezoneSetContext.class, c -> assertEquals("Europe/Paris", c.token().getText())),
			row("date server", DateContext.class, c -> assertEquals("server", c.token().getText())),
			row("job add /demo/hello Say hello", JobAddContext.class, c -> {
				assertEquals("/demo/hello", c.uri().getText());
				// "Say hello" stays two separate tokens after the uri rather than one joined
				// description.
				assertEquals(2, c.token().size());
			}),
			row("job type /demo/hello mail", JobTypeContext.class, c -> assertEquals("mail", child(c, 2))),
			row("job condition add /a stopped /b in last 10 minutes", JobConditionContext.class, c -> {
				// Child positions count from "condition" (0), so "add" is 1, "/a" 2, "stopped" 3,
				// "/b" 4, "in" 5, "last" 6, "10" 7 and "minutes" 8; the leading "job" lies outside
				// this context.
				assertEquals("add", child(c, 1));
				assertEquals("stopped", child(c, 3));
				assertEquals(2, c.uri().size());
				assertEquals("10", c.NUMBER().getText());
				assertEquals("minutes", child(c, 8));
			}),
			row("job schedule delete /a every 2 hours from 10:00 01/01/2020", JobRepeatScheduleContext.class, c -> {
				// As above, "schedule" is 0, "delete" 1, "/a" 2, "every" 3, "2" 4 and "hours" 5;
				// "10:00" and "01/01/2020" are the two words.
				assertEquals("delete", child(c, 1));
				assertEquals("2", c.NUMBER().getText());
				assertEquals("hours", child(c, 5));
				assertEquals(2, c.word().size());
			}),
			row("job schedule add /a 10 minutes before official sunset in New York City", JobSolarScheduleContext.class,
					c -> assertEquals(List.of("schedule", "add", "/a", "10", "minutes", "before", "official", "sunset",
							"in", "New", "York", "City"), strings(c))),
			row("job property set /a secret environment KEY a value", JobPropertySetContext.class, c -> {
				// "secret" makes propertySecret non-null, and "a value" stays two tokens.
				assertNotNull(c.propertySecret());
				assertEquals("environment", c.propertyType().getText());
				assertEquals("KEY", c.propertyName().getText());
				assertEquals(2, c.token().size());
			}),
			row("job force start /a confirm", JobStartContext.class, c -> {
				// Both optional keywords, before and after the uri, are present here.
				assertNotNull(c.force());
				assertNotNull(c.confirm());
			}),
			row("job bypass /a", JobModeContext.class, c -> assertEquals("bypass", child(c, 0))),
			row("job status full failed killed /a/*", JobStatusContext.class, c -> {
				// status() holds one context per status word, so the list overload of strings
				// gives their texts in order.
				assertNotNull(c.full());
				assertEquals(List.of("failed", "killed"), strings(c.status()));
				assertEquals("/a/*", c.uri().getText());
			}),
			row("job history full /a last 3 hours", JobHistoryContext.class, c -> {
				// The context starts at "history", so strings(c) lists every direct child from
				// there.
				assertEquals(List.of("history", "full", "/a", "last", "3", "hours"), strings(c));
				assertEquals("3", c.NUMBER().getText());
			}),
			row("job output /a 1797085488858", JobOutputContext.class, c -> assertEquals("1797085488858", c.NUMBER().getText())),
			row("job diff /a -2 0", JobDiffContext.class, c -> assertEquals(2, c.token().size())),
			row("change list last 3 hours", ChangeListContext.class, c -> {
				assertEquals(List.of("list", "last", "3", "hours"), strings(c));
				assertEquals("3", c.NUMBER().getText());
			}),
			row("calendar exclude delete /cal file:/x.ics file:/y.ics", CalendarIcalendarContext.class, c -> {
				assertEquals("exclude", child(c, 0));
				assertEquals("delete", child(c, 1));
				assertEquals(3, c.uri().size());
			}),
			row("icalendar add file:/x.ics", IcalendarAddContext.class, c -> assertEquals("file:/x.ics", c.uri().getText())),
			row("property set /g variable COUNT 3", PropertySetContext.class, c -> {
				// Without the "secret" keyword the optional rule is absent and its accessor
				// returns null.
				assertNull(c.propertySecret());
				assertEquals("COUNT", c.propertyName().getText());
			}),
			row("acl set /g ops read write+", AclSetContext.class, c -> {
				assertEquals("ops", c.role().getText());
				assertEquals("read", child(c, 3));
				assertEquals("write+", child(c, 4));
			}),
			row("host acl set ops root@localhost", HostAclSetContext.class, c -> {
				assertEquals("ops", c.name().getText());
				assertEquals("root@localhost", c.token().getText());
			}),
			row("protected user add root", ProtectedAddContext.class, c -> assertEquals("user", c.hostUser().getText())),
			row("user add bob Bob Smith", UserAddContext.class, c -> {
				assertEquals("bob", c.name().getText());
				assertEquals(2, c.token().size());
			}),
			row("user limits reset bob", UserLimitsContext.class, c -> assertEquals("reset", child(c, 1))),
			row("status service reload", StatusServiceContext.class, c -> assertEquals("reload", c.showReload().getText())),
			row("config set melrelix.x 5", ConfigSetContext.class, c -> assertEquals("melrelix.x", c.name().getText())),
			row("queue flush job.status", QueueActionContext.class, c -> {
				assertEquals("flush", child(c, 0));
				assertEquals("job.status", c.name().getText());
			}),
			row("connection list full", ConnectionListContext.class, c -> assertNotNull(c.full())),
			row("server license load /tmp/licence.yaml", ServerLicenseLoadContext.class,
					c -> assertEquals("/tmp/licence.yaml", c.uri().getText())),
			row("announce warn disk space low", AnnouncementContext.class, c -> {
				// The level is child 0, and the message is three separate words.
				assertEquals("warn", child(c, 0));
				assertEquals(3, c.word().size());
			}),
			row("export jobs /g /tmp/g.yaml relative", ExportCommandContext.class, c -> {
				assertEquals("jobs", c.dataType(0).getText());
				assertEquals(2, c.uri().size());
				assertEquals(1, c.relative().size());
			}),
			row("import all /g /tmp/g.json update confirm x=1 -- nightly", ImportCommandContext.class, c -> {
				// uri(0) is the group "/g" and uri(1) the file; everything after "confirm" falls
				// into tokens, "--" included.
				assertEquals("all", c.dataType(0).getText());
				assertEquals("/tmp/g.json", c.uri(1).getText());
				assertEquals("update", c.updateReplace(0).getText());
				assertEquals(1, c.confirm().size());
				assertEquals(List.of("x=1", "--", "nightly"), strings(c.token()));
			}),
			row("cron import raw enable /cron localhost /tmp/cron Europe/Paris", CronImportContext.class, c -> {
				// Both cron flags come before the group uri; word(0) is the host and word(1) the
				// time zone.
				assertEquals(List.of("raw", "enable"), strings(c.cronFlag()));
				assertEquals("/tmp/cron", c.uri(1).getText());
				assertEquals("localhost", c.word(0).getText());
				assertEquals("Europe/Paris", c.word(1).getText());
			}));

	@Test
	void parsesEachFamilyIntoTheContextsTheExecutorReads() {
		// assertAll runs every row and reports all failures together, instead of stopping at the
		// first.
		List<Executable> checks = new ArrayList<>();
		for (Row<?> row : ROWS)
			checks.add(row::verify);
		assertAll(checks);
	}

	private record Row<T extends ParserRuleContext>(String command, Class<T> type, Consumer<T> check) {
		void verify() {
			CommandsParser parser = new CommandsParser(new CommonTokenStream(new CommandsLexer(CharStreams.fromString(command))));
			// Without the default console listener, a syntax error reaches only the listener
			// below, which fails the row instead of letting the parser recover and go on.
			parser.removeErrorListeners();
			parser.addErrorListener(new BaseErrorListener() {
				@Override
				public void syntaxError(Recognizer<?, ?> recognizer, Object symbol, int line, int position, String msg,
						RecognitionException e) {
					fail(command + ": " + msg);
				}
			});
			// Parsing starts at the top command rule, so the wanted context may sit at any depth
			// below it.
			T context = find(parser.command(), type);
			// fail throws, so the check never receives a null context.
			if (context == null)
				fail(command + ": no " + type.getSimpleName());
			check.accept(context);
		}
	}

	/**
	 * Lets the compiler infer T from the class argument, so the lambda's parameter gets the
	 * context type.
	 */
	private static <T extends ParserRuleContext> Row<T> row(String command, Class<T> type, Consumer<T> check) {
		return new Row<>(command, type, check);
	}

	/**
	 * Depth-first and pre-order: it returns the first match, the outermost and leftmost one, or
	 * null once every subtree has been searched; terminal nodes have no children, which ends the
	 * recursion.
	 */
	private static <T> T find(ParseTree tree, Class<T> type) {
		if (type.isInstance(tree))
			return type.cast(tree);
		for (int i = 0; i < tree.getChildCount(); i++) {
			T found = find(tree.getChild(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** as CommandExecutor's getChild */
	private static String child(ParserRuleContext context, int index) {
		// Returns null instead of throwing when the index is past the last child, so an absent
		// optional part compares as null.
		return context.getChildCount() > index ? context.getChild(index).getText() : null;
	}

	/** as CommandExecutor's getStrings */
	private static List<String> strings(ParserRuleContext context) {
		List<String> strings = new ArrayList<>();
		// Collects terminals and sub-rules alike, one text for each direct child, in parse order.
		for (ParseTree child : context.children)
			strings.add(child.getText());
		return strings;
	}

	private static List<String> strings(List<? extends ParserRuleContext> contexts) {
		// Each text joins the whole subtree of one context, e.g. a status word.
		List<String> strings = new ArrayList<>();
		for (ParserRuleContext context : contexts)
			strings.add(context.getText());
		return strings;
	}
}
