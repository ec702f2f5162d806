package com.renrilin.service.peer;

/**
 * The holder of the service's default messenger (the service binds itself to it); the messenger
 * itself is {@code DefaultMessenger}.
 */
public interface IDefaultMessenger {
}
