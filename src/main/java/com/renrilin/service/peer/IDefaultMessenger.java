package com.renrilin.service.peer;

/**
 * The holder of the service's default messenger (the service binds itself to it). No caller in the tree asks it
 * anything yet; the messenger itself is {@code DefaultMessenger}.
 */
public interface IDefaultMessenger {
}
