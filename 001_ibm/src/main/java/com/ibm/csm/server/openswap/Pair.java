package com.ibm.csm.server.openswap;

public class Pair {
}
