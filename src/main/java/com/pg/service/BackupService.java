package com.pg.service;

import com.zallavia.pcbd.domain.Device;
import com.pg.element.BackupElement;

/**
 * This interface will provide the functionality of file upload to external
 * storage and manage the respective mappings required for Revert logs
 * 
 *
 */
@FunctionalInterface
public interface BackupService {
    /**
     * Sole abstract method; adding another abstract method breaks the FunctionalInterface
     * annotation and any lambda that implements this interface.
     */
    String uploadExternalFileToBackUp(int customerId, String cloudName, BackupElement fileInfo, int maxVersions,
            Device device, boolean isWriteConcernReplicaSafe, String userUnderLegalHold,boolean isFullBackup);
}
