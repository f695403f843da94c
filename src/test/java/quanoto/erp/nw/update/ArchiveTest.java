/*
 * Tests the two unpack paths. ZipUtil.unzip is checked on archives built with JobsTest.zip.
 * OsHandleImp.unzipFile is checked on an archive the test creates with the system tar inside the
 * app folder, and the test expects the extracted files plus the entry names in app.log. Both tests
 * work inside a JUnit temporary folder. The second test points user.home there so that
 * Util.getAppPath resolves under it, and it restores the old value afterwards.
 */
package quanoto.erp.nw.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quanoto.erp.nw.update.common.Util;
import quanoto.erp.nw.update.common.ZipUtil;
import quanoto.erp.nw.update.platform.OsHandleImp;

public class ArchiveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}

	@Test
	public void unzipExtractsFoldersAndFilesAndRefusesEntriesOutsideTarget() throws Exception {
		File target = tmp.newFolder("target");
		File zip = tmp.newFile("a.zip");
		// A name ending in / is a folder, so the archive holds one empty folder and one file two
		// levels deep.
		Files.write(zip.toPath(), JobsTest.zip("empty/", "", "a/b/c.txt", "c"));
		// The first call passes the target with a trailing separator and the second without, so
		// both forms are exercised.
		assertTrue(ZipUtil.unzip(target.getPath() + File.separator, zip.getPath()));
		assertTrue(new File(target, "empty").isDirectory());
		assertEquals("c", read(new File(target, "a/b/c.txt")));

		// Replaces the archive with a single entry whose name climbs one level out of target, into
		// the temporary root.
		Files.write(zip.toPath(), JobsTest.zip("../outside.txt", "x"));
		try {
			ZipUtil.unzip(target.getPath(), zip.getPath());
			fail("an entry outside the target was extracted");
		} catch (IOException expected) {
		}
		// Checks that nothing was written outside the target, not only that an exception was
		// thrown.
		assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
	}

	@Test
	public void unzipFileRunsTarInAppFolderAndLogsItsOutput() throws Exception {
		String home = System.getProperty("user.home");
		// Util.getAppPath is read after this, so the app folder lands under the temporary root.
		System.setProperty("user.home", tmp.getRoot().getPath());
		try {
			File appDir = new File(Util.getAppPath());
			File src = tmp.newFolder("src", "front");
			Files.write(new File(src, "index.html").toPath(), "<html></html>".getBytes(UTF_8));
			appDir.mkdirs();
			// -C with the parent folder makes the archive store front/index.html instead of an
			// absolute path.
			new ProcessBuilder("tar", "-cf", new File(appDir, "front.tar").getPath(), "-C", src.getParent(), "front")
					.inheritIO().start().waitFor();
			assertTrue(new OsHandleImp().unzipFile("front.tar"));
			assertTrue(new File(appDir, "front/index.html").exists());
			File log = new File(appDir, "app.log");
			// Polls because the log line may appear after unzipFile returns; a read failure counts
			// as not yet.
			assertTrue(JobsTest.waitFor(() -> {
				try {
					return read(log).contains("front/index.html");
				} catch (IOException e) {
					return false;
				}
			}));
			// tar fails: so does unzipFile
			assertFalse(new OsHandleImp().unzipFile("missing.tar"));
		} finally {
			// Restored so later tests in the same JVM see the real home.
			System.setProperty("user.home", home);
		}
	}
}
