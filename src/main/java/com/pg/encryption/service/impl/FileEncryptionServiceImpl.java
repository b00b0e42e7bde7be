package com.pg.encryption.service.impl;

import com.pg.encryption.service.FileEncryptionService;

/**
 * The bean that Office365UploadServiceImpl requires; the interface has no member yet.
 */
public class FileEncryptionServiceImpl implements FileEncryptionService {
}
