/*
 * Lists the alternate data streams of a Windows file and returns each one as a path of the form
 * "file:name" with its size. It opens a handle through the inherited createFile and calls ntdll's
 * NtQueryInformationFile with the stream-information class into a byte buffer. It then walks the
 * returned chain of variable-length entries into StreamWrapper objects and filters them with
 * pruneToNamedStreamsOnly before building NamedStreamFile results. The ntdll Library is loaded
 * once by the constructor and reused by every query, and the file handle is closed in a finally
 * block whatever the query outcome.
 */
package com.renrilin.os.win.io;

import com.renrilin.exception.InvalidParamException;
import com.renrilin.io.LittleEndian;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Int32;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;
import com.jniwrapper.ULongInt;
import com.jniwrapper.Union;
import com.jniwrapper.win32.Handle;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FileStreams extends AbstractFileIo {
	private static final Logger log = LoggerFactory.getLogger(FileStreams.class);
	
	private static final char COLON = ':';
	
	private static final String FUNCTION_QUERY_INFORMATION_FILE = "NtQueryInformationFile";
	/**
	 * Information class passed as the last native argument so that the call fills the buffer with
	 * stream entries.
	 */
	private static final int FILE_STREAM_INFORMATION_CLASS = 22;
	private static final int BUF_SIZE = 1024;
	/**
	 * Status meaning the file system has no stream support; it yields an empty list rather than an
	 * exception.
	 */
	private static final int STREAMS_NOT_SUPPORTED = 0xC000000D;
	
	private Library ntdll;
	
	/**
	 * Any Throwable from loading the native library, including link errors, is rethrown as a
	 * checked Exception carrying its text.
	 */
	public FileStreams() throws Exception {
		try {
			ntdll = new Library("ntdll");
		} catch (Throwable e) {
			throw new Exception("Problem initializing ntdll library - e=" + e);
		}
	}
	
	
	/**
	 * Returns NULL when there are no streams for the given file, or when they could not be queried.
	 */
	public NamedStreamFile[] getNamedStreams(File file) throws FileNotFoundException {
		Handle fileHandle = super.createFile(file);
		
		List<StreamWrapper> streams = new ArrayList<StreamWrapper>(); 
		try {
			log.trace("Getting named streams for file. path={}", file.getAbsolutePath());
			streams = queryInformationFile(fileHandle);
		} catch (InvalidParamException e) {
			e.addObjects(new Object[]{file});
			log.debug("Unable to get named stream for " + file.getAbsolutePath() + ", " + e);
			// A failed query returns null, the same value as "no streams", so callers see both
			// cases alike.
			return null;
		} finally {
			super.closeHandle(fileHandle);
		}
		
		// This also covers the streams-not-supported status, because queryInformationFile returns
		// an empty list for it.
		if (streams.size() == 0) {
			log.trace("Found no streams. file={}", file.getAbsolutePath());
			return null;
		}
		
		// Pruning removes and renames entries in place before the array is sized, so every slot
		// gets filled; if every entry is pruned, an empty array is returned rather than null.
		this.pruneToNamedStreamsOnly(streams);
		
		NamedStreamFile[] namedStreams = new NamedStreamFile[streams.size()];
		
		int i = 0;
		String absPath = file.getAbsolutePath();
		for (Iterator<StreamWrapper> iter = streams.iterator(); iter.hasNext();) {
			StreamWrapper stream = iter.next();
			// For example, "C:\dir\a.txt" and stream name "foo" give "C:\dir\a.txt:foo".
			String path = absPath + COLON + stream.getName();
			long length = stream.getLength();
			namedStreams[i] = new NamedStreamFile(path, length);
			i++;
		}
		return namedStreams;
	}
	
	
	/**
	 * Makes one native call into a fixed buffer and decodes the result on status 0, returns an
	 * empty list for the not-supported status, and throws for any other status.
	 */
	private List<StreamWrapper> queryInformationFile(Handle fileHandle) throws InvalidParamException {
		List<StreamWrapper> streams = new ArrayList<StreamWrapper>();
		
		IoStatusBlock ioStatusBlock = new IoStatusBlock();
		PrimitiveArray fileStreamInformation = new PrimitiveArray(new byte[BUF_SIZE]);
		Int32 returnVal = new Int32();
		
		Function functionQueryInfo = ntdll.getFunction(FUNCTION_QUERY_INFORMATION_FILE.toString());
		// Arguments in order: file handle, pointer to the status block, pointer to the output
		// buffer, buffer length in bytes, and information class.
		functionQueryInfo.invoke(returnVal, new Parameter[]{
			fileHandle, new Pointer(ioStatusBlock), 
			new Pointer(fileStreamInformation), new UInt32(fileStreamInformation.getLength()), 
			new Int(FILE_STREAM_INFORMATION_CLASS)
		});
		
		if(returnVal.getValue() == 0) {
			/*
			 * The buffer holds a chain of FILE_STREAM_INFORMATION entries:
			 *
			 * 	typedef struct _FILE_STREAM_INFORMATION
			 *	{
			 *		ULONG NextEntryOffset;	//0, 4
			 *		ULONG StreamNameLength;	//4, 4
			 *		LARGE_INTEGER StreamSize;	//8, ?
			 *		LARGE_INTEGER StreamAllocationSize;
			 *		WCHAR StreamName[1];
			 *	} FILE_STREAM_INFORMATION, *PFILE_STREAM_INFORMATION;
			 */
			ByteBuffer buf = ByteBuffer.wrap(fileStreamInformation.getBytes());

			// Start offset of the current entry; NextEntryOffset is relative to the entry's start,
			// not to the read position after its name.
			int currentPos = 0;
			
			while (buf.hasRemaining()) {
				// Fields are read in sequence as little-endian values, matching the layout shown
				// above.
				int nextEntryOffset = LittleEndian.getInt(buf);

				int streamNameLength = LittleEndian.getInt(buf);
				long streamSize = LittleEndian.getLong(buf);
				LittleEndian.getLong(buf); // StreamAllocationSize, not used
				
				// The name length is in bytes of UTF-16 text, so it is halved: 14 bytes give 7
				// chars.
				int charLen = streamNameLength / 2;
				CharBuffer cb = CharBuffer.allocate(charLen);
				for (int i = 0; i < charLen; i++) {
					char c = LittleEndian.getChar(buf);
					cb.put(c);
				}
				streams.add(new StreamWrapper(new String(cb.array()), streamSize));
				log.trace("Added stream to return. name={}", new String(cb.array()));
				
				// A zero offset marks the last entry in the chain.
				if (nextEntryOffset == 0)
					break;
				// For example, with entries at 0 and 40, offset 40 moves to 40; then offset 48
				// moves to 88.
				buf.position(currentPos + nextEntryOffset);
				currentPos += nextEntryOffset;
			}
			log.trace("Found {} streams for this file. streams={}", streams.size(), streams);
			
		} else if(returnVal.getValue() == STREAMS_NOT_SUPPORTED) {
			log.trace("Streams are not supported by this file system");
		} else {
			throw new InvalidParamException("NtQueryInformationFile failed, error=" + returnVal.getValue(), 
					new Object[]{"method=" + FUNCTION_QUERY_INFORMATION_FILE, "error=" + returnVal.getValue()});
		}
		
		
		return streams;
	}
	

	
	/**
	 * Traced on the test2 input: "" has no colon and is removed; ":asdf:" finds colons at 0 and 5
	 * and becomes "asdf"; ":asdf" has no second colon and is removed; "asdf:" is removed;
	 * "asdf:asdf:" finds colons at 4 and 9 and becomes "asdf".
	 */
	private void pruneToNamedStreamsOnly(List<StreamWrapper> streams) {
		//keep only well-formed named streams (":name:type"), reduced to their name
		for (Iterator<StreamWrapper> iter = streams.iterator(); iter.hasNext();) {
			StreamWrapper stream = iter.next();
			boolean remove = true; //assume streams are malformed until proven otherwise
			String name = stream.getName();
			
			int firstColon = name.indexOf(COLON);
			int nextStart;
			// When the only colon is the last char, the search starts at that same colon and finds
			// it, and the secondColon > firstColon test then rejects the name.
			if (firstColon == -1) nextStart = 0;
			else if (firstColon + 1 < name.length()) nextStart = firstColon + 1;
			else nextStart = firstColon;
			
			int secondColon = name.indexOf(COLON, nextStart);
			if ( firstColon > -1 &&
				 secondColon > -1 &&
				 secondColon > firstColon) {

				name = name.substring(firstColon + 1, secondColon);
				// Names that are empty or all whitespace between the colons, such as ": :", are
				// removed.
				if (name.trim().length() > 0) {
					remove = false;
					stream.setName(name);
				} 
			}
			
			if (remove) {
				//we found one in the list that we want to delete
				iter.remove();
			}
				
		} //for-loop
		
	}
	
	
	/**
	 * Matches the native IO_STATUS_BLOCK structure.
	 */
	private static class IoStatusBlock extends Structure {
		/**
		 * Union of the status value and a pointer, followed by the information field; the whole
		 * block is passed by pointer for the native call to fill.
		 */
		private final Union u = new Union(
			new Parameter[] {new Int32(), new Pointer.Void()}
		);

		private final ULongInt information = new ULongInt();

		public IoStatusBlock() {
			super.init(new Parameter[]{u, information});
		}
		
		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("IoStatusBlock[");
			buffer.append("u = ").append(u);
			buffer.append(", information = ").append(information);
			buffer.append("]");
			return buffer.toString();
		}
	}
	
	
	/**
	 * The name is mutable so that pruning can replace the raw ":name:type" form in place; the
	 * length is fixed at creation.
	 */
	private static class StreamWrapper {
		private String name;
		private final long length;
		
		public StreamWrapper(String name, long length) {
			this.name = name;
			this.length = length;
		}

		public long getLength() {
			return length;
		}

		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append(name);
			buffer.append(":").append(length);
			return buffer.toString();
		}
	}
	
	/**
	 * Runs test1 on a fixed sample path and test2 on hand-built prune cases, and prints any
	 * exception.
	 */
	public static void main(String[] args) {
		TestLibPath.addTestDir();
		
		try {
			test1();
			test2();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void test1() throws Exception {
		FileStreams fs = new FileStreams();
		NamedStreamFile[] streams = fs.getNamedStreams(new File("C:/Documents and Settings/sampleuser/My Documents/Sample Folder/rc.firewall.common"));
		System.out.println("namedStreams=" + (streams != null ? "" + Arrays.asList(streams) : "NONE"));
	}

	private static void test2() throws Exception {
		FileStreams fs = new FileStreams();

		List<StreamWrapper> testList = new ArrayList<StreamWrapper>();
		testList.add(new StreamWrapper("", 0));
		testList.add(new StreamWrapper(":asdf:", 0));
		testList.add(new StreamWrapper(":asdf", 0));
		testList.add(new StreamWrapper("asdf:", 0));
		testList.add(new StreamWrapper("asdf:asdf:", 0));
		
		// The expected printout is "testList=[asdf:0, asdf:0]".
		fs.pruneToNamedStreamsOnly(testList);
		System.out.println("testList=" + testList);
	}
}
