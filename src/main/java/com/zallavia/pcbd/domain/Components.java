/*
 * Holds one component's name and id together with a free-form string-to-string property map.
 */
package com.zallavia.pcbd.domain;

import java.util.Map;

/**
 * Settings of a component stored in the DB.
 */
public class Components {

	private String componentName;
	private String componentId;
	/**
	 * The getter returns this map itself, so a caller that puts entries into it changes this
	 * object; it is null until set.
	 */
	private Map<String,String> componentsProperties;

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getComponentId() {
		return componentId;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public Map<String,String> getComponentsProperties() {
		return componentsProperties;
	}

	public void setComponentsProperties(Map<String,String> componentsProperties) {
		this.componentsProperties = componentsProperties;
	}
}
