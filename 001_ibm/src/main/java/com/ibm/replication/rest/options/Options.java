/*
 * One method converts a REST-side options object into the session manager's common Options type.
 */
package com.ibm.replication.rest.options;

/**
 * Command options as a REST client sends them; build() turns them into the options the session
 * manager takes.
 */
public interface Options {

	com.ibm.csm.common.options.Options build();
}
