package com.renrilin.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * DataFile represents a general interface to files, regardless of how they are actually implemented and maintained. The
 * adds to the existing "File" capabilities of an underlying File instance with methods to open, close, delete, and
 * check status.
 */
public interface IDataFile {
	/**
	 * Return the File object which is the subject of this IFile
	 * 
	 * @return Subject File for this IFile
	 */
	public File getPath ();

	/**
	 * Open the IFile for use.
	 * 
	 * @return IFile version of the file.
	 * @throws IOException
	 * @throws FileLockException
	 * @throws FileNotFoundException
	 */
	public IDataFile open () throws FileNotFoundException, FileLockException, IOException;

	/**
	 * Checks to see if the file is <code>isOpen()</code>.  If isOpen() returns false, throws a DataFileClosedException.
	 *
	 * @throws DataFileClosedException
	 */
	public void checkOpen () throws DataFileClosedException;

	/**
	 * Tell if the file has an exclusive lock.
	 * 
	 * @return true iff the DataFile is locked.
	 */
	public boolean isLocked ();

	/**
	 * Close the IFile fr use.
	 */
	public void close ();

	/**
	 * Empty the file of its contents, except for any header
	 * 
	 * @throws IOException
	 */
	public void clear () throws IOException;

	/**
	 * Remove the underlying file from the system. It should be considered unusable after being deleted.
	 */
	public boolean delete ();

	/**
	 * See File#exists()
	 */
	public boolean exists ();

	/**
	 * See File#length()
	 */
	public long length ();

	/**
	 * See File#canWrite()
	 */
	public boolean canWrite ();
}
