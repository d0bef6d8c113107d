/*
 * Read-only view of a feature code query. It gives the raw return code and response bytes, the
 * microcode level split into four numbers, and whether multiple targets are supported.
 */
package com.ibm.csm.common.hw.results.ess;

/**
 * The feature codes and microcode level read off an ESS/DS8000 storage system, with the raw
 * return code and response data they were parsed from.
 */
public interface IReadFeatureCodesQueryResult
{
	public int getReturnCode();

	public byte[] getResponseData();

	public int getMicrocodeVersionNumber();

	public int getMicrocodeReleaseNumber();

	public int getMicrocodeMaintenanceReleaseNumber();

	public int getMicrocodeFixNumber();

	public boolean isMultiTargetSupported();
}
