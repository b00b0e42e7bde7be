/*
 * Spring service that answers component lookups by handing the name and id to the component DAO
 * and returning its result unchanged, so the DAO must be injected through the setter first.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.domain.Components;
import com.pg.service.ComponentSettingService;

import org.springframework.stereotype.Service;

@Service
public class ComponentSettingServiceImpl implements ComponentSettingService  {
	
	/**
	 * Set only through setComponentDao (there is no autowiring annotation), so getComponents
	 * throws a NullPointerException if it is called before the setter.
	 */
	private ComponentDao componentDao;
	
	public void setComponentDao(ComponentDao componentDao) {
		this.componentDao = componentDao;
	}

	@Override
	public Components getComponents(String componentName, String componentId) {
		return componentDao.getComponentProperties(componentName, componentId);
	}
	
	

}
