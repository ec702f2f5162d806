/*
 * Base for messages whose whole payload is one string, sent as its UTF-8 bytes through the Utf8
 * helper, with toInt and toLong reading it as a number.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.MessageSizeEstimator;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

public abstract class StringMessage extends Message {

    private static final long serialVersionUID = -6653233632822042046L;

    private String value;

    public StringMessage() {
    }

    public StringMessage(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    protected int toInt() {
        // An absent value, as judged by LangUtils.hasValue, reads as 0; otherwise parsing applies,
        // so "12a" throws NumberFormatException.
        if (!LangUtils.hasValue(this.value)) {
            return 0;
        }

        return Integer.parseInt(this.value);
    }

    protected long toLong() {
        if (!LangUtils.hasValue(this.value)) {
            return 0;
        }

        return Long.parseLong(this.value);
    }

    @Override
    public byte[] toBytes() {
        return Utf8.getBytes(this.value);
    }

    @Override
    public void fromBytes(final byte[] bytes) {
        this.value = Utf8.newString(bytes);
    }

    @Override
    public String toString() {
        // Appends the value after the base form, giving for example "FooMessage[abc] hello".
        return super.toString() + this.value;
    }

    @Override
    public int getMessageSizeEstimate() {
        final int size = 16 + MessageSizeEstimator.sizeOf(this.value);

        return size;
    }

}
