package com.ibm.csm.server.util.json;

public class JSONArray {
}
