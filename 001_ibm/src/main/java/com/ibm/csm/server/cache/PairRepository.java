package com.ibm.csm.server.cache;

public class PairRepository {
}
