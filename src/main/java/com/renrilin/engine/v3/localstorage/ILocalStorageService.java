package com.renrilin.engine.v3.localstorage;

import com.renrilin.service.IAuthorizedService;

/**
 * The v3 engine's backup local storage (local file view, backup session data, plan data, in-flight work), as the
 * file activity work reaches it through FileActivityDependencies. Its members come with the files that call them.
 */
public interface ILocalStorageService extends IAuthorizedService {
}
