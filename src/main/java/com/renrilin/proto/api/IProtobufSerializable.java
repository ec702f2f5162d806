/*
 * Implementations pair toProtobuf with fromProtobuf, which fills the receiver in place and reports
 * mismatches through the checked ProtoException.
 */
package com.renrilin.proto.api;

import com.google.protobuf.Message;

/**
 * An object that has a protobuf form: toProtobuf builds the message, fromProtobuf fills this object from one.
 */
public interface IProtobufSerializable {

	/**
	 * @throws ProtoException when the message is null or not of this object's message type
	 */
	void fromProtobuf(Message message) throws ProtoException;

	Message toProtobuf();
}
