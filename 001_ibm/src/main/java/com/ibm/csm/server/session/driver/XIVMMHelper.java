/*
 * Adds nothing to its parent, so driver names stay sourcePool::targetPool.
 */
package com.ibm.csm.server.session.driver;

public class XIVMMHelper extends XIVRemoteCopyHelper {

}
