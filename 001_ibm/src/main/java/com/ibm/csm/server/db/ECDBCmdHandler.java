package com.ibm.csm.server.db;

public class ECDBCmdHandler extends DBCmdHandler {
}
