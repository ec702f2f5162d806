/*
 * Lists the home folder's direct children once and keeps directories named exactly "OneDrive" or
 * starting with "OneDrive - ", each as a ONEDRIVE provider with its path.
 */
package com.renrilin.os.mac.detect;

import com.renrilin.detect.CloudStorageProvider;
import com.renrilin.detect.PersonalCloudStorageType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds OneDrive folders on a Mac: "~/OneDrive" for a personal account and "~/OneDrive - Name" for a business one.
 */
class MacOneDriveLocater {

	private static final String ONE_DRIVE = "OneDrive";

	private final String userHomeDirectory;

	MacOneDriveLocater(String userHomeDirectory) {
		this.userHomeDirectory = userHomeDirectory;
	}

	List<CloudStorageProvider> findProviders() {
		List<CloudStorageProvider> providers = new ArrayList<CloudStorageProvider>();
		File[] children = new File(userHomeDirectory).listFiles();
		// A home folder that is missing or cannot be listed gives an empty list, not an error.
		if (children == null) {
			return providers;
		}
		// Sorting by path keeps the result order stable between runs; "OneDrive" sorts before
		// "OneDrive - Name".
		Arrays.sort(children);
		for (File child : children) {
			String name = child.getName();
			if (child.isDirectory() && (name.equals(ONE_DRIVE) || name.startsWith(ONE_DRIVE + " - "))) {
				providers.add(new CloudStorageProvider(PersonalCloudStorageType.ONEDRIVE, child.getPath()));
			}
		}
		return providers;
	}
}
