package com.ibm.csm.server.db.objects;

public class PairLocal {
}
