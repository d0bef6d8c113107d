package com.ibm.csm.server.security.tpc;

public class BlindSslSocketFactory {
}
