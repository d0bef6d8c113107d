package com.ibm.csm.server.session;

public class CopysetCreation {
}
