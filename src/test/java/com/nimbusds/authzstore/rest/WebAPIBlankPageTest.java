package com.nimbusds.authzstore.rest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class WebAPIBlankPageTest {

	@Test
	public void blankPage() throws Exception {
		var response = TestWebApp.call("GET", "/", null, null, null);
		assertEquals(200, response.statusCode());
		assertEquals("", response.body());
	}
}
