package com.renrilin.service;

import com.google.common.util.concurrent.Service;

/**
 * A service of the client that runs only while the client is authorized.
 */
public interface IAuthorizedService extends Service {
}
