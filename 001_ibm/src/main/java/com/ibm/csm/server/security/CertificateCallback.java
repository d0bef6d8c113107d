package com.ibm.csm.server.security;

public class CertificateCallback {
}
