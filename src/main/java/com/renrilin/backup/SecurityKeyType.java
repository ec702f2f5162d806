/*
 * Declared order fixes each constant's ordinal: AccountPassword 0, PrivatePassword 1, CustomKey 2.
 */
package com.renrilin.backup;

/**
 * How the data key of an archive is protected. Its name is carried in the protobuf security key type and in the
 * desktop's security key messages. AccountPassword is the type that is neither of the two that callers test for:
 * the key is protected by the account password.
 */
public enum SecurityKeyType {
    AccountPassword,
    PrivatePassword,
    CustomKey
}
