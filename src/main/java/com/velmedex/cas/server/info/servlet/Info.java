/*
 * Handles GET requests on /info by delegating to the inherited showServlettInfo with the title
 * "priint:info", so the response content comes entirely from CometServlet.
 */
package com.velmedex.cas.server.info.servlet;

import com.velmedex.cas.server.servlet.CometServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class Info
 */
@WebServlet("/info")
public class Info extends CometServlet {

	private static final long serialVersionUID = -2873516527397130928L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		showServlettInfo(request, response, "priint:info");
	}
}
