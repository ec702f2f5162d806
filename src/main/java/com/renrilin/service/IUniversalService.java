package com.renrilin.service;

import com.google.common.util.concurrent.Service;

/**
 * A service of the client that runs from the start, whether or not the client is authorized.
 */
public interface IUniversalService extends Service {
}
