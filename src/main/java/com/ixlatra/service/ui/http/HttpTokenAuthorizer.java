package com.ixlatra.service.ui.http;

/**
 * Authorizes the requests of the UI's HTTP side by the UI token (.ui_info). The service creates one and binds it
 * for its Guice-built parts; no caller in the tree asks it anything yet (the tree holds no HTTP side of the UI), so
 * it holds nothing.
 */
public class HttpTokenAuthorizer {
}
