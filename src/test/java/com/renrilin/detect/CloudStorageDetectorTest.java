package com.renrilin.detect;

import static org.junit.Assert.assertEquals;

import com.renrilin.os.mac.detect.MacCloudStorageLocationProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
		String json = "{\"personal\": {\"path\": \"" + dropbox.getPath() + "\", \"host\": 1}}";
		Files.write(info.toPath(), json.getBytes(StandardCharsets.UTF_8));

		CloudStorageDetector detector = new CloudStorageDetector(home.getPath(),
				new MacCloudStorageLocationProvider(home.getPath()));

		List<CloudStorageProvider> found = detector.getStorageProviders();
		assertEquals(1, found.size());
		assertEquals(PersonalCloudStorageType.DROPBOX, found.get(0).getType());
		assertEquals(dropbox.getPath(), found.get(0).getPath());
	}

	@Test(expected = InvalidOSDetectionException.class)
	public void refusesAnOsWithoutProvider() throws Exception {
		new CloudStorageDetector(tmp.getRoot().getPath());
	}
}
