package com.ixlatra.desktop.utils;

/**
 * Paths as the desktop shows them.
 */
public class FileUtils {

	/**
	 * A long path shortened to its first folder and its last two parts ("/home/.../photos/2010"); a path of four parts
	 * or fewer stays whole.
	 */
	public static String getAbbreviatedPath(String path) {
		if (path == null) {
			return null;
		}
		String sep = path.indexOf('\\') >= 0 && path.indexOf('/') < 0 ? "\\" : "/";
		String[] parts = path.split(java.util.regex.Pattern.quote(sep), -1);
		if (parts.length <= 5) {
			return path;
		}
		return parts[0] + sep + parts[1] + sep + "..." + sep + parts[parts.length - 2] + sep + parts[parts.length - 1];
	}

	/**
	 * The icon a file tree shows for a path: a folder's or a file's.
	 */
	public static org.eclipse.swt.graphics.Image getIcon(com.renrilin.io.path.Path path) {
		return CPImage.getImage(path != null && path.isDirectory() ? "icon_folder" : "icon_file");
	}
}
