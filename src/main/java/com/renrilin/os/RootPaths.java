/*
 * Keeps a synchronized list of volumes, filled in the constructor from the live roots or a given
 * collection and then kept current by the VolumeWatcher callbacks. hasRoot and hasRootOnDisk
 * therefore answer against the last known set rather than rescanning. The static getRootFiles and
 * getFixedRootFiles rescan on every call and are what the watcher compares against.
 */
package com.renrilin.os;

import com.renrilin.io.path.Path;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The roots of the file system: the drives on Windows; "/" and the volumes under /Volumes on the Mac; "/" elsewhere.
 * An instance keeps the volumes it was given (or the current ones) and follows the VolumeWatcher.
 */
public class RootPaths implements VolumeWatcher.IVolumeHandler {

	private final List<Volume> volumes = new ArrayList<Volume>();

	public RootPaths() {
		this(getRootFiles());
	}

	public RootPaths(Collection<Volume> volumes) {
		this.volumes.addAll(volumes);
	}

	/**
	 * The volumes mounted now.
	 */
	public static List<Volume> getRootFiles() {
		// getFixedRootFiles returns a new mutable list, so the Mac volumes can be appended to it.
		// Only directories under /Volumes count, and a null listing adds nothing.
		List<Volume> roots = getFixedRootFiles();
		if (SystemProperties.isOs(Os.Macintosh)) {
			File[] mounted = new File("/Volumes").listFiles();
			if (mounted != null) {
				for (File dir : mounted) {
					if (dir.isDirectory()) {
						roots.add(new Volume(dir.getName(), dir));
					}
				}
			}
		}
		return roots;
	}

	/**
	 * The roots that are always there: the drives on Windows, "/" elsewhere.
	 */
	public static List<Volume> getFixedRootFiles() {
		List<Volume> roots = new ArrayList<Volume>();
		File[] listRoots = File.listRoots();
		if (listRoots != null) {
			for (File root : listRoots) {
				String path = root.getPath();
				// A Windows drive path such as "C:\" is named "C:"; "/" and any other root keeps
				// its path as its name.
				String name = path.length() > 1 && path.charAt(1) == ':' ? path.substring(0, 2) : path;
				roots.add(new Volume(name, root));
			}
		}
		return roots;
	}

	/**
	 * Tell if the path lies on one of the volumes.
	 */
	public synchronized boolean hasRoot(Path path) {
		return getVolume(path) != null;
	}

	/**
	 * Tell if the path lies on one of the volumes and that volume is on disk now.
	 */
	public synchronized boolean hasRootOnDisk(Path path) {
		Volume volume = getVolume(path);
		return volume != null && volume.getRootDir().exists();
	}

	/**
	 * The volume the path lies on: the one with the longest root containing it. A path under /Volumes/ lies only on a
	 * volume mounted there, not on "/".
	 */
	private Volume getVolume(Path path) {
		// Example: with volumes "/" and "/Volumes/Backup", the path "/Volumes/Backup/a" skips "/"
		// and can only match Backup. With only "/" known, any path under /Volumes/ finds no
		// volume, so hasRoot is false. Lower-casing makes the /Volumes test case-insensitive.
		boolean mounted = path.getComparePath().toLowerCase().startsWith("/volumes/");
		Volume found = null;
		int foundLength = -1;
		for (Volume volume : volumes) {
			Path root = new Path(volume.getRootDir().getAbsolutePath(), true);
			if (mounted && root.getComparePath().equals("/")) {
				continue;
			}
			if (root.contains(path) && root.getComparePath().length() > foundLength) {
				found = volume;
				foundLength = root.getComparePath().length();
			}
		}
		return found;
	}

	public synchronized void initialVolumes(Collection<Volume> initial) {
		volumes.clear();
		volumes.addAll(initial);
	}

	public synchronized void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
		// Removal matches by Volume.equals, that is, by root directory. Removing before adding
		// keeps a volume that appears in both collections.
		volumes.removeAll(removed);
		volumes.addAll(added);
	}

	@Override
	public synchronized String toString() {
		return "RootPaths" + volumes;
	}
}
