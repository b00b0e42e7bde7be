package com.pg.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pg.GatewayTestSupport;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class PingTest extends GatewayTestSupport {

	@Autowired
	private WebApplicationContext context;

	@Test
	public void pingAnswers200() throws Exception {
		MockMvcBuilders.webAppContextSetup(context).build().perform(get("/ping/")).andExpect(status().isOk());
	}
}
