/*
 * Stand-in for the BplusJ B+ tree library, which no registry serves: see BplusTreeLong.
 */
package NET.sourceforge.BplusJ.BplusJ;

/**
 * A key the tree cannot hold: null, or longer than the tree's key length.
 */
public class BplusTreeBadKeyValue extends BplusTreeException {

	private static final long serialVersionUID = 1L;

	public BplusTreeBadKeyValue(String message) {
		super(message);
	}
}
