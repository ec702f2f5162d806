/*
 * A checked exception with no message or cause of its own, thrown from handleBlock.
 */
package com.renrilin.backup.util;

/**
 * A RabinBlockHandler could not take a block; it ends the push that cut the block.
 */
public class RabinBlockHandlerException extends Exception {

	private static final long serialVersionUID = 1L;
}
