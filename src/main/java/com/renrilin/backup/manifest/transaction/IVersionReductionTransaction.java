/*
 * Lets callers read the keep-block state the same way from all three version reduction records.
 */
package com.renrilin.backup.manifest.transaction;

/**
 * A step of version reduction (started, point, completed) that the destination's maintenance writes and the source
 * replays; keepBlockState is the state its blocks are marked to keep with.
 */
public interface IVersionReductionTransaction {

	byte getKeepBlockState();
}
