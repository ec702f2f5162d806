/*
 * Stand-in for the BplusJ B+ tree library, which no registry serves: see BplusTreeLong.
 */
package NET.sourceforge.BplusJ.BplusJ;

/**
 * The tree's file could not be read or written.
 */
public class BufferFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public BufferFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
