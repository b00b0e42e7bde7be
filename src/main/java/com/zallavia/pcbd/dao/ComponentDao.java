/*
 * Declares the lookup of a component's properties by name and id.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.Components;

public interface ComponentDao {

	Components getComponentProperties(String componentName, String componentId);
}
