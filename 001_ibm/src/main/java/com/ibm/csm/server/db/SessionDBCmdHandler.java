package com.ibm.csm.server.db;

public class SessionDBCmdHandler extends DBCmdHandler {
}
