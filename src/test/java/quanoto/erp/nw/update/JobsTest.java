/*
 * End-to-end tests of the updater. Each test fills served with paths and bodies, starts Main
 * through startMain, then polls the child's output, the installed app.properties or a marker file
 * until the expected state shows up. A local HttpServer answers from served, records every
 * requested path in asked, sends 404 for unknown paths and sends only half the body for paths in
 * truncated. The child uses that server as its HTTP proxy, so absolute URLs on any host arrive
 * there with their path. After each test the children are killed and the server is stopped.
 */
package quanoto.erp.nw.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quanoto.erp.nw.update.view.AppUpdateView;

/**
 * Runs Main in a child JVM as a user starts it: from a copy of the shipped install folder (the
 * working folder of the tests), against this test's own update server.
 */
public class JobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Concurrent because the server thread reads it while the test thread adds to it.
	 */
	private final Map<String, byte[]> served = new ConcurrentHashMap<>();
	/** Paths whose body breaks off halfway through the length the server announces. */
	private final Set<String> truncated = ConcurrentHashMap.newKeySet();
	private final List<String> asked = new CopyOnWriteArrayList<>();
	/**
	 * Touched only from the test thread; stop() kills each child so a hung one does not outlive
	 * the test.
	 */
	private final List<java.lang.Process> children = new ArrayList<>();
	private final Properties shipped = new Properties();
	private File appDir;
	/**
	 * Reassigned by every startMain, so output() always reads the latest child's log.
	 */
	private File output;

	@Before
	public void startServer() throws IOException {
		try (InputStream in = new FileInputStream("app.properties")) {
			shipped.load(in);
		}
		// Port 0 takes a free port; url() and the proxy flag read the port that was chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			asked.add(path);
			byte[] body = served.get(path);
			if (null == body)
				exchange.sendResponseHeaders(404, -1);
			else {
				exchange.sendResponseHeaders(200, body.length);
				// The header always announces the full length; for a truncated path only the first
				// half goes out, e.g. 10 of 20 bytes, so the client reads fewer bytes than
				// announced.
				exchange.getResponseBody().write(body, 0, truncated.contains(path) ? body.length / 2 : body.length);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		children.forEach(java.lang.Process::destroyForcibly);
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void serveManifest(String version) {
		// Lists only a win package, pointing at this server's /dist.zip, and carries no
		// hasNewVersion.
		served.put("/manifest", ("{\"version\":\"" + version + "\",\"packages\":{\"win\":{\"url\":\""
				+ url("/dist.zip") + "\"}}}").getBytes(UTF_8));
	}

	/**
	 * Starts Main from a new install folder, its app.properties in UTF-8 with a Chinese appName, with a
	 * new home whose path holds a space; manifestUrl null means this server's manifest, "" none.
	 */
	private java.lang.Process startMain(boolean runtimeInstalled, String manifestUrl) throws IOException {
		File install = tmp.newFolder();
		File home = new File(tmp.newFolder(), "user home");
		Properties properties = new Properties();
		properties.putAll(shipped);
		properties.setProperty("appName", "星河学院");
		// Together with the removal below this gives three cases: null uses this server's
		// manifest, "" leaves the key out, and any other value is used as given.
		properties.setProperty("manifestUrl", null == manifestUrl ? url("/manifest") : manifestUrl);
		if ("".equals(manifestUrl))
			properties.remove("manifestUrl");
		try (OutputStream out = new FileOutputStream(new File(install, "app.properties"))) {
			properties.store(new OutputStreamWriter(out, UTF_8), null);
		}
		for (String name : new String[] { "package.json", "logo.png" })
			Files.copy(new File(name).toPath(), new File(install, name).toPath());
		// Same folder that started() and installed() read.
		appDir = new File(home, shipped.getProperty("erpJiGou") + File.separator + "app");
		if (runtimeInstalled) {
			appDir.mkdirs();
			File nw = new File(appDir, "nw.exe");
			// The fake runtime is a shell script that touches "started" beside itself, which is
			// how started() sees that the app was launched.
			Files.write(nw.toPath(), "#!/bin/sh\ntouch \"$(dirname \"$0\")/started\"\n".getBytes(UTF_8));
			nw.setExecutable(true);
		}
		output = new File(install, "out.log");
		// user.home moves the home to the new folder, and the proxy flags send every plain-HTTP
		// request to this server.
		java.lang.Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Duser.home=" + home, "-Dsun.stdout.encoding=UTF-8",
				"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.getAddress().getPort(),
				Main.class.getName()).directory(install).redirectErrorStream(true).redirectOutput(output).start();
		children.add(child);
		return child;
	}

	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks every 100 ms for up to 30 seconds, then once more, so a condition met during the
		// last sleep still counts.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100))
			if (condition.getAsBoolean())
				return true;
		return condition.getAsBoolean();
	}

	private boolean started() {
		return new File(appDir, "started").exists();
	}

	/**
	 * Null while the file is absent, so pollers treat that as not yet.
	 */
	private String installed(String key) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(appDir, "app.properties"))) {
			properties.load(new InputStreamReader(in, UTF_8));
		} catch (IOException e) {
			return null;
		}
		return properties.getProperty(key);
	}

	private String output() {
		try {
			return new String(Files.readAllBytes(output.toPath()), UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** A zip of the given name, content pairs; a name ending in / is a folder. */
	static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			// Entries go in name, content pairs, e.g. zip("a/", "", "a/b.txt", "x") gives a folder
			// and one file in it.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	@Test
	public void upToDateStartsTheApp() throws Exception {
		// The manifest version equals the shipped one, so no update is due.
		serveManifest(shipped.getProperty("appVersion"));
		startMain(true, null);
		assertTrue(waitFor(this::started));
		assertTrue(asked.contains("/manifest"));
		assertFalse(asked.contains("/dist.zip"));
	}

	@Test
	public void firstRunInstallsRuntimeThenFrontEnd() throws Exception {
		byte[] runtime = zip("nw.exe", "#!/bin/sh\n");
		// The same runtime archive is served under both runtime paths.
		served.put("/ac76dd52742c40b9836f9a2b9dc469d6.zip", runtime);
		served.put("/6f636a9573124f32a08ad5a4213e3a69.zip", runtime);
		serveManifest("1.0.1");
		served.put("/dist.zip", zip("index.html", "<html></html>"));
		startMain(false, null);
		assertTrue(waitFor(() -> "1.0.1".equals(installed("appVersion"))));
		for (String name : new String[] { "nw.exe", "index.html", "package.json", "logo.png" })
			assertTrue(name, new File(appDir, name).exists());
	}

	@Test
	public void firstRunErrorPaths() throws Exception {
		// the runtime can't be had: nothing is unpacked
		startMain(false, null);
		assertTrue(waitFor(() -> output().contains("startDownload has error!")));
		// waitFor cannot prove an absence, so this sleep gives the child time to reach any unpack
		// step before the check.
		Thread.sleep(2000);
		assertFalse(output().contains("ZipUtil"));
		// the manifest can't be had once the runtime is unpacked: the app is started all the same
		served.put("/ac76dd52742c40b9836f9a2b9dc469d6.zip", zip("nw.exe", ""));
		served.put("/6f636a9573124f32a08ad5a4213e3a69.zip", zip("nw.exe", ""));
		// A second child; output now points at its log.
		startMain(false, url("/missing"));
		assertTrue(waitFor(() -> output().contains("startApp-----nw.exe")));
	}

	@Test
	public void updateUnpacksFrontEndWritesVersionStartsAndCloses() throws Exception {
		serveManifest("1.0.1");
		served.put("/dist.zip", zip("index.html", "<html></html>"));
		java.lang.Process main = startMain(true, null);
		assertTrue(waitFor(this::started));
		assertTrue(new File(appDir, "index.html").exists());
		assertEquals("1.0.1", installed("appVersion"));
		assertEquals("星河学院", installed("appName"));
		// The child exiting shows that the update window closed after the start.
		assertTrue(main.waitFor(20, SECONDS));
	}

	@Test
	public void errorPaths() throws Exception {
		// app.properties without manifestUrl: Process refuses and nothing is asked
		assertTrue(startMain(true, "").waitFor(20, SECONDS));
		assertTrue(output().contains("未指定验证版本文件地址"));
		// Empty because this is the test's first child and it never reached the server.
		assertTrue(asked.isEmpty());
		// the manifest can't be had: the app starts all the same
		startMain(true, url("/missing"));
		assertTrue(waitFor(this::started));
		// dist.zip breaks off: the current app starts, its version stays, the window closes
		serveManifest("1.0.1");
		served.put("/dist.zip", zip("index.html", "<html></html>"));
		truncated.add("/dist.zip");
		java.lang.Process main = startMain(true, null);
		assertTrue(main.waitFor(20, SECONDS));
		assertTrue(waitFor(this::started));
		// The truncated download leaves the shipped version in place.
		assertEquals(shipped.getProperty("appVersion"), installed("appVersion"));
	}

	@Test
	public void appUpdateViewPrintsArchAndOs() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			AppUpdateView.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String nl = System.lineSeparator();
		// Expects exactly os.arch and os.name, each on its own line; System.out is restored in
		// finally even if main throws.
		assertEquals(System.getProperty("os.arch") + nl + System.getProperty("os.name") + nl, buffer.toString());
	}
}
