/*
 * Returns a V4 as the same object. Otherwise it builds a new V4 from a V1 record, copying owner,
 * group and mode. It adds Finder info when the record is a V2, and the creation and attribute
 * change dates when it is a V3.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.os.metadata.AMetadata;

/**
 * Brings macOS metadata of an older version (backed up by an older client) to the current one (MacMetadataV4), the
 * fields the older one lacks left unset. Null for metadata of another platform.
 */
public class MacMetadataConversionUtility {

	public MacMetadataV4 toCurrent(AMetadata metadata) {
		if (metadata instanceof MacMetadataV4) {
			return (MacMetadataV4) metadata;
		}
		if (!(metadata instanceof MacMetadataV1)) {
			return null;
		}
		MacMetadataV1 v1 = (MacMetadataV1) metadata;
		MacMetadataV4 v4 = new MacMetadataV4();
		v4.setUid(v1.getUid());
		v4.setGid(v1.getGid());
		v4.setMode(v1.getMode());
		if (metadata instanceof MacMetadataV2) {
			v4.setFinderInfo(((MacMetadataV2) metadata).getFinderInfo());
		}
		if (metadata instanceof MacMetadataV3) {
			v4.setCreationDate(((MacMetadataV3) metadata).getCreateDate());
			v4.setAttributeModificationDate(((MacMetadataV3) metadata).getAttributeModDate());
		}
		return v4;
	}
}
