package com.ibm.storage.csm.gui.servlet;
public class CSMServlet {
}
