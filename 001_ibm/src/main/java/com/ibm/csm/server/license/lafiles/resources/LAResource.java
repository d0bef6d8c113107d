package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

/**
 * Describes one language: two classpath inputs to join, the output file name under the license
 * directory, and the charset to encode it in. Fields stay null until a subclass constructor sets
 * them.
 */
public abstract class LAResource {
	protected Charset charset;
	protected String laFile;
	protected String liFile;
	protected String destFile;

	/*
	 * Sets the charset used when printing the files
	 */
	protected final void setCharacterSet(Charset charset) {
		this.charset = charset;
	}
	
	/**
	 * @return The charset to use while printing
	 */
	public final Charset getCharacterSet() {
		return charset;
	}

	/*
	 * Sets the location of the license agreement input
	 */
	public final void setLaFileName(String name) {
		this.laFile = name;
	}

	/**
	 * @return The name of the license agreement input
	 */
	public final String getLaFileName() {
		return laFile;
	}

	/*
	 * Sets the location of the license information input 
	 */
	protected final void setLiFileName(String name) {
		this.liFile = name;
	}

	/**
	 * @return The name of the license information input
	 */
	public final String getLiFileName() {
		return liFile;
	}

	/*
	 * Sets the location on the system to print the files
	 */
	protected final void setDestinationFileName(String name) {
		this.destFile = name;
	}

	/**
	 * @return The name on the system where the files will be printed
	 */
	public final String getDestinationFileName() {
		return destFile;
	}
}
