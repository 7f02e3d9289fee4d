package com.melrelix.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melrelix.core.Program;
import com.melrelix.stub.server.Server;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The launcher run as a program against the server stand-in started in this JVM: its
 * arguments, its war checks, serving the console's war and stopping on the stop signal. The
 * launcher refuses to run as root, so when the tests run as root they start it as the user nobody
 * (as the README does), from a copy of the class path that nobody can read.
 */
class AppTest {

	/**
	 * Read once; it decides both which tests run and whether launches switch to the user nobody.
	 */
	private static final boolean ROOT = Program.isRootUser();

	private static Server server;
	private static int serverPort;
	private static Path dir;
	private static String classPath;

	@BeforeAll
	static void start() throws Exception {
		// as the jar's manifest would give it, so the evaluation licence is valid
		Program.setVersion("1." + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + ".0");
		serverPort = freePort();
		server = new Server();
		server.start(serverPort);
		dir = Files.createTempDirectory("launcher");
		// The temporary directory is opened up so the user nobody can enter it and read the shared
		// class path, wars and config.
		Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
		// Under root, the class path is copied into that directory, because nobody cannot read the
		// original.
		classPath = ROOT ? shareClassPath() : System.getProperty("java.class.path");
	}

	@AfterAll
	static void stop() throws IOException {
		if (server != null) {
			server.stop();
		}
		if (dir != null) {
			try (var files = Files.walk(dir)) {
				// Reverse order puts children before their parents, so each directory is empty
				// when it is deleted.
				files.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
			}
		}
	}

	@Test
	void refusesRoot() throws Exception {
		assumeTrue(ROOT, "runs only as root");
		// nonRoot is false, so this runs as root and must exit 1 even for --help.
		Launch run = launch(false, Map.of(), "--help");
		assertEquals(1, run.exit());
		assertTrue(run.output().contains("run as a non-root user"), run.output());
	}

	@Test
	void argumentsWarChecksAndServing() throws Exception {
		String server = "127.0.0.1:" + serverPort;
		// the console served (when melrelix-web has built its war), side by side with the checks below
		Path war = Path.of(System.getProperty("melrelix.test.war", "../melrelix-web/target/melrelix-web-1.0-SNAPSHOT.war"));
		int port = freePort();
		// The serving launcher starts first so its startup overlaps the other launches. It is
		// skipped when the war has not been built.
		Launch serving = Files.isReadable(war) ? launch(true, Map.of("MELRELIX_WAR_FILE",
				share(war, dir.resolve("console.war")).toString()), "--port", String.valueOf(port), server) : null;
		// The XML gets a port of its own, but noWar fails its war check in init(), so that port is
		// never bound.
		Path xml = Files.writeString(dir.resolve("jetty.xml"), String.join("\n",
				"<?xml version=\"1.0\"?>",
				"<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"http://www.eclipse.org/jetty/configure_9_3.dtd\">",
				"<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\">",
				"  <Arg name=\"port\" type=\"int\">" + freePort() + "</Arg>",
				"</Configure>", ""));
		Path unreadable = Files.writeString(dir.resolve("unreadable.war"), "");
		// The file is write-only for its owner and closed to others, so canRead() is false both
		// for the test user and for nobody.
		Files.setPosixFilePermissions(unreadable, PosixFilePermissions.fromString("-w-------"));
		Path missing = dir.resolve("missing.war");
		// the launches run side by side
		Launch help = launch(true, Map.of(), "--help");
		Launch version = launch(true, Map.of(), "--version");
		Launch wrong = launch(true, Map.of(), "--bogus");
		// --jetty is passed so the XML is loaded and "Jetty config:" printed before the missing
		// war stops init().
		Launch noWar = launch(true, Map.of("MELRELIX_WAR_FILE", missing.toString()), "--jetty", xml.toString(), server);
		Launch refused = launch(true, Map.of("MELRELIX_WAR_FILE", unreadable.toString()), server);

		assertEquals(0, help.exit(), help.output());
		assertTrue(help.output().contains("--port") && help.output().contains("--jetty")
				&& help.output().contains("--cluster"), help.output());
		assertEquals(0, version.exit(), version.output());
		// the program name and version, which the jar's manifest gives (here, run from classes, it has none)
		assertTrue(version.output().matches("(?s).*\\S+ \\d+\\.\\d{6}\\.\\d+\\s*"), version.output());
		assertEquals(1, wrong.exit());
		assertTrue(wrong.output().contains("\"--bogus\" is not a valid option"), wrong.output());
		assertEquals(1, noWar.exit());
		assertTrue(noWar.output().contains("Jetty config: " + xml), noWar.output());
		assertTrue(noWar.output().contains("war file " + missing + " does not exist"), noWar.output());
		assertEquals(1, refused.exit());
		assertTrue(refused.output().contains("cannot read war file " + unreadable), refused.output());

		assumeTrue(serving != null, "the console's war is built by melrelix-web");
		serve(serving, port);
	}

	/** Gets the console's pages from a launcher, then stops it with the stop signal */
	private static void serve(Launch launch, int port) throws Exception {
		HttpClient client = HttpClient.newHttpClient();
		String page = null;
		// Polls for up to 60 seconds, retrying every 250 ms while the connection is refused. It
		// fails at once if the launcher has died.
		for (long end = System.currentTimeMillis() + 60000; page == null && System.currentTimeMillis() < end;) {
			assertTrue(launch.process.isAlive(), launch::output);
			try {
				page = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build(),
						HttpResponse.BodyHandlers.ofString()).body();
			} catch (IOException e) {
				Thread.sleep(250);
			}
		}
		assertTrue(page != null && page.contains("vaadinBootstrap.js"), launch::output);
		assertTrue(page.contains("melrelix.js"));
		HttpResponse<String> docs = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/docs/"))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, docs.statusCode());
		assertTrue(docs.body().contains("<h1>MelreLix console</h1>"));

		// the stop signal stops it cleanly
		new ProcessBuilder("kill", "-TERM", String.valueOf(launch.process.pid())).start().waitFor();
		assertEquals(0, launch.exit(), launch.output());
	}

	/** A launcher started in its own JVM, its output going to its own file */
	private static final class Launch {
		final Process process;
		final Path log;

		Launch(Process process, Path log) {
			this.process = process;
			this.log = log;
		}

		int exit() throws InterruptedException {
			assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running");
			return process.exitValue();
		}

		String output() {
			try {
				return Files.readString(log, StandardCharsets.UTF_8);
			} catch (IOException e) {
				return e.toString();
			}
		}
	}

	/**
	 * Starts the launcher; as nobody when nonRoot and this runs as root.
	 */
	private static Launch launch(boolean nonRoot, Map<String, String> env, String... args) throws IOException {
		List<String> command = new ArrayList<>();
		if (nonRoot && ROOT) {
			// setpriv drops to nobody and nogroup and clears supplementary groups, so the root
			// refusal does not trigger.
			command.addAll(List.of("setpriv", "--reuid=nobody", "--regid=nogroup", "--clear-groups"));
		}
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		// The --add- options of this JVM are passed on, so the child gets the same module access.
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
				.filter(a -> a.startsWith("--add-")).collect(Collectors.toList()));
		command.addAll(List.of("-cp", classPath, App.class.getName()));
		command.addAll(List.of(args));
		Path log = Files.createTempFile(dir, "launcher", ".log");
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(log.toFile());
		// HOME points into the temporary directory, so any per-user files the launcher writes stay
		// there. The caller's env is applied after it and could override it.
		builder.environment().put("HOME", dir.toString());
		builder.environment().putAll(env);
		return new Launch(builder.start(), log);
	}

	/** A copy (or link) of this class path under the shared folder, readable by every user */
	private static String shareClassPath() throws IOException {
		List<String> entries = new ArrayList<>();
		int i = 0;
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Path source = Path.of(entry);
			if (!Files.exists(source)) {
				continue;
			}
			// A running index keeps copied entries apart; file entries get a .jar suffix.
			Path target = dir.resolve("cp" + i++ + (Files.isDirectory(source) ? "" : ".jar"));
			if (Files.isDirectory(source)) {
				try (var files = Files.walk(source)) {
					for (Path file : (Iterable<Path>) files::iterator) {
						Path copy = target.resolve(source.relativize(file).toString());
						if (Files.isDirectory(file)) {
							Files.createDirectories(copy);
						} else {
							share(file, copy);
						}
					}
				}
			} else {
				share(source, target);
			}
			entries.add(target.toString());
		}
		return String.join(File.pathSeparator, entries);
	}

	private static Path share(Path source, Path target) throws IOException {
		try {
			// A hard link avoids a copy; when linking fails, for example across file systems, the
			// file is copied instead.
			Files.createLink(target, source);
		} catch (IOException | UnsupportedOperationException e) {
			Files.copy(source, target);
		}
		return target;
	}

	private static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port, but the socket closes on return, so the port is
		// free again and could be taken before it is used.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}
}
