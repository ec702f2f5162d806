/*
 * Stand-in for the BplusJ B+ tree library, which no registry serves: see BplusTreeLong.
 */
package NET.sourceforge.BplusJ.BplusJ;

/**
 * A key that the tree does not hold was looked up or removed.
 */
public class BplusTreeKeyMissing extends BplusTreeException {

	private static final long serialVersionUID = 1L;

	public BplusTreeKeyMissing(String message) {
		super(message);
	}
}
