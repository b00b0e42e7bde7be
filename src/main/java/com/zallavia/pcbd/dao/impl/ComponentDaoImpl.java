/*
 * Reads component properties from MongoDB in one query.
 */
package com.zallavia.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.domain.Components;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class ComponentDaoImpl implements ComponentDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public Components getComponentProperties(String componentName, String componentId) {
		// Both name and id must match; findOne returns the first matching Components document, or
		// null when none matches.
		return mongoTemplate.findOne(query(where("componentName").is(componentName).and("componentId").is(componentId)),
				Components.class);
	}
}
