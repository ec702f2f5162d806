/*
 * Checks that the cloud storage detector, given a home folder and the macOS location provider,
 * finds sync folders from what those services leave under home. One test uses a JSON info file
 * naming the Dropbox path, the other a SQLite database holding the Box sync root. Building a
 * detector from a path alone is expected to throw InvalidOSDetectionException.
 */
package com.renrilin.detect;

import static org.junit.Assert.assertEquals;

import com.renrilin.os.mac.detect.MacCloudStorageLocationProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudStorageDetectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsTheDropboxFolderNamedInInfoJson() throws Exception {
		File home = tmp.newFolder("home");
		File dropbox = new File(home, "Dropbox");
		dropbox.mkdir();
		File info = new File(home, ".dropbox/info.json");
		info.getParentFile().mkdir();
		// The folder path sits under personal.path, and the detector must return exactly this
		// string.
		String json = "{\"personal\": {\"path\": \"" + dropbox.getPath() + "\", \"host\": 1}}";
		Files.write(info.toPath(), json.getBytes(StandardCharsets.UTF_8));

		CloudStorageDetector detector = new CloudStorageDetector(home.getPath(),
				new MacCloudStorageLocationProvider(home.getPath()));

		List<CloudStorageProvider> found = detector.getStorageProviders();
		assertEquals(1, found.size());
		assertEquals(PersonalCloudStorageType.DROPBOX, found.get(0).getType());
		assertEquals(dropbox.getPath(), found.get(0).getPath());
	}

	@Test
	public void findsTheBoxFolderInItsSqliteDatabase() throws Exception {
		File home = tmp.newFolder("home");
		// The Box folder lies outside home, so only the database can point to it.
		File box = tmp.newFolder("MyBox");
		File db = new File(home, "Library/Application Support/Box/Box Sync/item_status.db");
		db.getParentFile().mkdirs();
		// Opens the database through the SQLite JDBC driver; the table and its sync_root_sys_path
		// row are what the detector has to read.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE item_status_configuration (name TEXT, value TEXT)");
			st.execute("INSERT INTO item_status_configuration VALUES ('sync_root_sys_path', '" + box.getPath() + "')");
		}

		List<CloudStorageProvider> found = new CloudStorageDetector(home.getPath(),
				new MacCloudStorageLocationProvider(home.getPath())).getStorageProviders();
		assertEquals(1, found.size());
		assertEquals(PersonalCloudStorageType.BOX, found.get(0).getType());
		assertEquals(box.getPath(), found.get(0).getPath());
	}

	@Test(expected = InvalidOSDetectionException.class)
	public void refusesAnOsWithoutProvider() throws Exception {
		new CloudStorageDetector(tmp.getRoot().getPath());
	}
}
