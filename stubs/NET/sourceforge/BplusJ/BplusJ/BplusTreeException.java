/*
 * Stand-in for the BplusJ B+ tree library, which no registry serves: see BplusTreeLong.
 */
package NET.sourceforge.BplusJ.BplusJ;

/**
 * A fault in the tree file or in its use.
 */
public class BplusTreeException extends Exception {

	private static final long serialVersionUID = 1L;

	public BplusTreeException(String message) {
		super(message);
	}
}
