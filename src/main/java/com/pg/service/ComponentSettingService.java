package com.pg.service;

import com.zallavia.pcbd.domain.Components;

/**
 * This interface will provide the functionality to retrieve the agent
 * components from the MAIN DB
 * 
 *
 */
public interface ComponentSettingService {
    /**
     * This method will retrieve the components settings based on the supplied
     * componentName and componentId.
     * 
     * @param componentName
     * @param componentId
     * 
     * @return Components
     */
    Components getComponents(String componentName, String componentId);
}
