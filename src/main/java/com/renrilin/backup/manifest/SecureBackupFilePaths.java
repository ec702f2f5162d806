package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Each entry in the paths file is a fixed size portion (header) with an optional variable size portion (for the path). The fixed size portion is:
 * <ul>
 * <li>16 byte MD5 file id</li>
 * <li>2 byte path length</li>
 * </ul>
 * </p>
 */
public class SecureBackupFilePaths extends DataFile
{
	private static final Logger log = LoggerFactory.getLogger(SecureBackupFilePaths.class);

	/**
	 * Entry layout: id at 0 to 15, length at 16 to 17, path bytes from PATH_POS 18. A 40-byte path
	 * takes 58 bytes.
	 */
	private static final int FILE_ID_SIZE = 16;
	private static final int PATH_LEN_SIZE = 2;

	public static final int FIXED_PORTION_SIZE = FILE_ID_SIZE + PATH_LEN_SIZE;

	private static final int FILE_ID_POS = 0;
	private static final int PATH_LEN_POS = FILE_ID_POS + FILE_ID_SIZE;
	/** Where the path position starts. **/
	public static final int PATH_POS = PATH_LEN_POS + PATH_LEN_SIZE;

	private long createdTimestamp;

	protected FileUtilityService fileUtilityService = new FileUtilityService();

	public SecureBackupFilePaths(String filePath)
	{
		super(filePath);
	}

	@Override
	public synchronized SecureBackupFilePaths open() throws FileNotFoundException, FileLockException, IOException
	{
		// Calling open on an already open file does nothing and returns this.
		if (!isOpen())
		{
			super.open();
		}
		return this;
	}

	/**
	 * Sets the time this paths file was created.
	 */
	public void setCreatedTimestamp(long createdTimestamp)
	{
		this.createdTimestamp = createdTimestamp;
	}

	/**
	 * Returns true if created within the last hour.
	 */
	public synchronized boolean isCurrent()
	{
		// 3600 * 1000 ms is one hour. A timestamp of 0, as after clear or when never set, is never
		// current.
		return (System.currentTimeMillis() - createdTimestamp < (3600)*1000);
	}

	@Override
	public synchronized void clear() throws IOException
	{
		super.clear();
		createdTimestamp = 0;
	}

	/**
	 * Regex text find in source paths.
	 * 
	 * Designed to work on a subset of data to minimize memory use.
	 * 
	 * @param regexFilePathMatch
	 *            regex which we match against the full path.
	 * @param fileNameOnly
	 *            if true match file name only
	 * @param ciphers
	 *            ciphers used to decrypt the stored paths
	 * @param batch
	 *            for tracking and processing work in batches, with resumability
	 * @return the file ids whose path matches
	 * @throws IOException
	 */
	public synchronized List<FileId> getFileIdsBySourcePath(String regexFilePathMatch, boolean fileNameOnly, BackupCiphers ciphers, FileVersionSetBatch batch) throws IOException
	{
		// Assumed finished; set back to false only when the batch fills before the scan ends.
		batch.setDone(true);
		// A further batch starts after the last file id of the batch before it.
		FileId lastFileId = batch.getLastFileId();
		List<FileId> fileIds = new ArrayList<FileId>();
		Pattern pattern = Pattern.compile(regexFilePathMatch);
		super.checkOpen();

		Stopwatch st = new Stopwatch();
		long dataSize = super.getDataSize();
		
		log.debug("Start related source regex search..."
			+"dataSize="+dataSize
			+", "+this, new Object[0]);

		try
		{
			// fixed portion:
			// - fileId(16)
			// - pathLength(2)
			ByteBuffer buf = ByteBuffer.allocate(FIXED_PORTION_SIZE);
			for (long filePos = 0; filePos < dataSize;)
			{
				buf.clear();
				super.get(buf, filePos); // get the fixed portion
				// XXX: must not use read(buf) IOT not	to modify the position
				buf.flip();
	
				// fileId
				FileId extractedFileId = new FileId(MD5Value.getMD5Bytes(buf));

				// pathLen
				short pathLen = buf.getShort();
				// The length is a signed short, so a negative value cannot be a real length;
				// throwing stops the scan from stepping to a wrong offset.
				if (pathLen < 0)
				{
					throw new DebugException("getFileIdsBySourcePath(): pathLen is NEGATIVE pathLen="+pathLen+", filePos="+filePos);
				}
				// null file ids are skipped
				if (MD5Value.isNull(extractedFileId))
				{
					// nop
				}
				else if (lastFileId != null)
				{
					// skipped up to and including the previous batch's last file id
					if (extractedFileId.equals(lastFileId))
					{
						lastFileId = null;
					}
				}
				else
				{
					// get the variable portion
					byte[] encPathBytesStructure = new byte[pathLen];
					// Path bytes start PATH_POS (18) bytes after the entry's start.
					super.get(encPathBytesStructure, filePos + SecureBackupFilePaths.PATH_POS);

					// get the encPathBytes and encPathType
					EncPathBytesHelper.EncPathStructureElements result = EncPathBytesHelper.extract(encPathBytesStructure);
					BackupCiphers.CipherCode ct = result.encPathType;
					ICipherPair cipherPair = ciphers.getCipherPair(ct);
					byte[] clearBytes = cipherPair.decrypt(result.encPathBytes);
					String clearPath = Utf8.newString(clearBytes);

					String decryptedData;
					if (fileNameOnly)
					{
						// Only the last path component is matched, taken with File.getName.
						decryptedData = fileUtilityService.newFile(clearPath).getName();
					}
					else
					{
						decryptedData = clearPath;
					}

					Matcher m = pattern.matcher(decryptedData);
					// matches() needs the whole string to match. Example: ".*\\.txt" matches
					// "a.txt" but "\\.txt" does not.
					if (m.matches())
					{
						fileIds.add(extractedFileId);
						// Stops once the list holds batch-size ids and marks the batch as not
						// done.
						if (fileIds.size() >= batch.getBatchSize())
						{
							// still more to process for this pattern/folder
							batch.setDone(false);
							break;
						}
					}
				}
	
				// Null-id entries are skipped by this same step. Example: pathLen 40 moves filePos
				// ahead by 58.
				filePos += (long)(FIXED_PORTION_SIZE + pathLen);
			}

			log.debug("Done w/ related source regex search."
				+" time(ms)="+st.stop()
				+", "+this, new Object[0]);
			
			return fileIds;
		}
		catch (IOException e)
		{
			// I/O failures reach the caller without clearing the file.
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure, such as a decrypt or structure error, erases the whole paths file
			// before the exception is thrown.
			clear();

			throw new RuntimeException("Unexpected Exception w/ related source regex search! CLEARED!"
				+" "+this
				+", "+e, e);
		}
	}

	/**
	 * Appends an entry: the file id, the path structure length and the encrypted path structure.
	 * 
	 * @param pathData
	 * @throws IOException 
	 */
	public synchronized void writePathData(BackupFilePathData pathData) throws IOException
	{
		// The order of the writes must match the layout: 16-byte id, then the length, then the
		// path bytes.
		super.write(ByteBuffer.wrap(pathData.getFileId().array()));

		// get "encPathBytesStructure" - the complete encrypted structure
		byte[] encPathStructure = pathData.getEncPathBytesStructure();
		// After the id is written, getDataSize() is the end of the file, so the length lands right
		// after the id. The length is stored as a short.
		super.writeShort(super.getDataSize(), (short)encPathStructure.length);
		super.write(ByteBuffer.wrap(encPathStructure));
	}
}
