/*
 * A checked exception with a message only, declared by IProtobufSerializable.fromProtobuf.
 */
package com.renrilin.proto.api;

/**
 * A protobuf message could not be turned into the object that asked for it.
 */
public class ProtoException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProtoException(String message) {
		super(message);
	}
}
