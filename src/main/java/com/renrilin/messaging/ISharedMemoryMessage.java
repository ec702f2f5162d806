/*
 * Marks a message whose payload lives in a shared memory buffer; prepare fills that buffer before
 * getSharedMemoryBuffer supplies what is sent.
 */
package com.renrilin.messaging;

import com.renrilin.nio.shared.SharedMemoryBuffer;

/**
 * A message that writes itself into a shared memory buffer, which is sent as its payload as it is. The buffer is
 * freed once the message has been delivered.
 */
public interface ISharedMemoryMessage extends IMessage {

    /**
     * Writes this message into its shared memory buffer.
     */
    void prepare();

    SharedMemoryBuffer getSharedMemoryBuffer();
}
