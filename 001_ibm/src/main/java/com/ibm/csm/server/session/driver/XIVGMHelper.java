package com.ibm.csm.server.session.driver;

/**
 * Contains logic shared by several different XIV Global Mirror drivers.
 * 
 */
public class XIVGMHelper extends XIVRemoteCopyHelper {

}
