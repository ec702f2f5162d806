/*
 * The File constructor reads exists, hidden and alias once, so they describe the file when it was
 * listed. The String constructor reads nothing and leaves all three false; only exists can be set
 * afterwards.
 */
package com.renrilin.os.file;

import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;

import java.io.File;
import java.nio.file.Files;

/**
 * A path of the service's computer as the desktop shows it when browsing for files: whether it exists there, is
 * hidden, is an alias (symbolic link), and how the selection rules treat it.
 */
public class RemotePath extends Path {

	private static final long serialVersionUID = -1889839467632405049L;

	private boolean exists;

	private boolean hidden;

	private boolean alias;

	private PathSelectionRules.SelectedCode selectionCode;

	public RemotePath(String path, boolean directory) {
		super(path, directory);
	}

	public RemotePath(File file) {
		super(file);
		this.exists = file.exists();
		this.hidden = file.isHidden();
		// Files.isSymbolicLink checks the path itself, so a link whose target is missing is still
		// an alias, while exists is then false.
		this.alias = Files.isSymbolicLink(file.toPath());
		setSelected(false); // a file as listed, in no selection (the selection dialog shows a selected one even if hidden)
	}

	public boolean exists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isAlias() {
		return alias;
	}

	public PathSelectionRules.SelectedCode getSelectionCode() {
		return selectionCode;
	}

	public boolean isSelectionCode(PathSelectionRules.SelectedCode code) {
		// Compares by identity, and returns true for null while no code has been set.
		return selectionCode == code;
	}
}
