/*
 * Maps each supported proxy protocol to a factory for the Netty handler that routes a connection
 * through a proxy at the given address; each constant supplies its own getProxyHandler.
 */
package com.renrilin.messaging.network.sabre.proxy;

import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.proxy.ProxyHandler;

import java.net.SocketAddress;

/**
 * The proxy protocols a connection can go through.
 */
public enum SabreProxyProtocol {
    /** An HTTP proxy, through CONNECT. */
    HTTP {
        @Override
        public ProxyHandler getProxyHandler(SocketAddress proxyAddress) {
            return new HttpProxyHandler(proxyAddress);
        }
    };

    public abstract ProxyHandler getProxyHandler(SocketAddress proxyAddress);
}
