/*
 * Wraps Netty AttributeKeys in typed constants that each carry a default, so the network layer
 * keeps its per-channel state through a few static helpers. get replaces a missing value with the
 * default. set, setIfAbsent and getAndRemove go straight to the channel's attribute. Bootstraps
 * use getKey to preset attributes on every channel they create.
 */
package com.renrilin.messaging.network.sabre;

import com.renrilin.messaging.ISession;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.SessionImpl;
import com.renrilin.messaging.SessionManager;
import com.google.common.net.HostAndPort;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Promise;

/**
 * The typed attributes that the network layer keeps on a Netty channel. An attribute not set reads as its default.
 */
public final class SabreChannelAttribute<T> {

    public static final SabreChannelAttribute<SessionManager> SESSION_MANAGER = new SabreChannelAttribute<>("SESSION_MANAGER", null);
    public static final SabreChannelAttribute<ISessionListener> SESSION_LISTENER = new SabreChannelAttribute<>("SESSION_LISTENER", null);
    public static final SabreChannelAttribute<SessionImpl.Builder> SESSION_BUILDER = new SabreChannelAttribute<>("SESSION_BUILDER", null);
    public static final SabreChannelAttribute<ISession> SESSION = new SabreChannelAttribute<>("SESSION", null);
    /** This end opened the connection. */
    public static final SabreChannelAttribute<Boolean> INITIATOR = new SabreChannelAttribute<>("INITIATOR", false);
    /** The connection is in-process: no TLS. */
    public static final SabreChannelAttribute<Boolean> DIRECT = new SabreChannelAttribute<>("DIRECT", false);
    /** The HTTP proxy to connect through. */
    public static final SabreChannelAttribute<HostAndPort> PROXY_ADDRESS = new SabreChannelAttribute<>("PROXY_ADDRESS", null);
    public static final SabreChannelAttribute<Promise<Channel>> ON_ACTIVE_PROMISE = new SabreChannelAttribute<>("ON_ACTIVE_PROMISE", null);
    public static final SabreChannelAttribute<ChannelCloseReason> CLOSE_REASON = new SabreChannelAttribute<>("CLOSE_REASON", null);
    public static final SabreChannelAttribute<Exception> START_EXCEPTION = new SabreChannelAttribute<>("START_EXCEPTION", null);
    public static final SabreChannelAttribute<SabreNetworkChannel> NETWORK_CHANNEL = new SabreChannelAttribute<>("NETWORK_CHANNEL", null);

    private final AttributeKey<T> key;
    private final T defaultValue;

    private SabreChannelAttribute(String name, T defaultValue) {
        // valueOf with this class as the first part of the name returns the existing key when the
        // name is already known, so the same name always gives the same key.
        this.key = AttributeKey.valueOf(SabreChannelAttribute.class, name);
        this.defaultValue = defaultValue;
    }

    /**
     * The Netty key, for setting the attribute on the channels a bootstrap makes.
     */
    public AttributeKey<T> getKey() {
        return key;
    }

    public static <T> T get(Channel channel, SabreChannelAttribute<T> attribute) {
        T value = channel.attr(attribute.key).get();
        // An unset attribute and one set to null both read as the default, so INITIATOR reads
        // false on a channel where it was never set.
        return value != null ? value : attribute.defaultValue;
    }

    public static <T> void set(Channel channel, SabreChannelAttribute<T> attribute, T value) {
        channel.attr(attribute.key).set(value);
    }

    public static <T> void setIfAbsent(Channel channel, SabreChannelAttribute<T> attribute, T value) {
        // Keeps the first value: a later setIfAbsent leaves an existing value untouched.
        channel.attr(attribute.key).setIfAbsent(value);
    }

    public static <T> T getAndRemove(Channel channel, SabreChannelAttribute<T> attribute) {
        // Returns the raw value, not the default, so an unset INITIATOR gives null here while get
        // gives false; afterwards the attribute reads as its default again.
        return channel.attr(attribute.key).getAndSet(null);
    }
}
