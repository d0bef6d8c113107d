package com.ibm.storage.csm.gui.servlet;
public class CSMHttpServletRequestWrapper {
	CSMHttpServletRequestWrapper(javax.servlet.http.HttpServletRequest r) throws HTTPParameterException {}
}
