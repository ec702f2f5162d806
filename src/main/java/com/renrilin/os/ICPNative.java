package com.renrilin.os;

/**
 * Native file-system operations of the client.
 */
public interface ICPNative {

    /**
     * Makes the user this process runs as the owner of the file or directory.
     *
     * @return 0 on success, otherwise an error code
     */
    int setCurrentUserAsOwner(String path);
}
