/*
 * Declares one hook that takes a servlet request, its response and a properties string, and
 * returns a boolean.
 */
package com.dorretia.mmbdf.service.illegalfilter.tool.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IIllegalFilterTool {

	public boolean doProcess(HttpServletRequest request, HttpServletResponse response, String properties);
}
