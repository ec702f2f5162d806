/*
 * Gives subclasses a paired open and close of read-only Windows handles for existing files or
 * folders. Every handle from createFile must be passed to closeHandle, because nothing here closes
 * it otherwise.
 */
package com.renrilin.os.win.io;

import com.jniwrapper.win32.Handle;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens and closes Windows file handles for the native file calls: read access, sharing read, write and delete,
 * with backup semantics so that folders open too.
 */
public abstract class AbstractFileIo {

	protected Handle createFile(File file) throws FileNotFoundException {
		WinNT.HANDLE handle = Kernel32.INSTANCE.CreateFile(file.getAbsolutePath(), WinNT.GENERIC_READ,
				WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE | WinNT.FILE_SHARE_DELETE, null, WinNT.OPEN_EXISTING,
				WinNT.FILE_FLAG_BACKUP_SEMANTICS, null);
		// GetLastError is read straight after the failed call, before another native call could
		// replace the code.
		if (WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
			throw new FileNotFoundException("Unable to open " + file + ", error=" + Kernel32.INSTANCE.GetLastError());
		}
		// The JNA handle is rewrapped as a jniwrapper Handle for callers; closeHandle turns its
		// pointer back into a JNA handle.
		return new Handle(handle.getPointer());
	}

	protected void closeHandle(Handle handle) {
		Kernel32.INSTANCE.CloseHandle(new WinNT.HANDLE(handle.getPointer()));
	}
}
