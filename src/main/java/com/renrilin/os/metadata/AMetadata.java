/*
 * Root of all platform metadata kinds. The short id each subclass returns selects the class when
 * stored bytes are rebuilt, so ids must differ between kinds (1 to 4 for Mac, 10 to 12 for
 * Windows).
 */
package com.renrilin.os.metadata;

import java.io.Serializable;

/**
 * The platform metadata of a file (owner, permissions, attributes). Each kind has an id of its own, stored with its
 * bytes, and a constructor without arguments so it can be rebuilt from them.
 */
public abstract class AMetadata implements Serializable {

	private static final long serialVersionUID = 6405541391575426599L;

	public abstract short getMetadataId();
}
