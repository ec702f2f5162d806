package com.ixlatra.service.ui.http;

/**
 * Authorizes the requests of the UI's HTTP side by the UI token (.ui_info). The service creates one and binds it
 * for its Guice-built parts; it holds nothing.
 */
public class HttpTokenAuthorizer {
}
