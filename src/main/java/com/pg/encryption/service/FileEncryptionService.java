package com.pg.encryption.service;

/**
 * Encryption of files before upload; no member is called in this part of the program.
 */
public interface FileEncryptionService {
}
