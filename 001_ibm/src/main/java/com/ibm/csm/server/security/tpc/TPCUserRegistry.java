/*
 * Answers user and group lookups by sending a GET to the matching TPC web resource, with the
 * filter and result limit as arguments, then turning the returned list into a UserListResult.
 * getUserNames and getGroupNames differ only in which resource they query. doQuery builds the URL
 * through TPCUtils and performs the REST call. Any exception it catches becomes a UserListResult
 * carrying an error message ID, so callers get a result object instead of an exception.
 */
package com.ibm.csm.server.security.tpc;

import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.IUserRegistry;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class TPCUserRegistry implements IUserRegistry {

	public TPCUserRegistry () { }
	
	@Override
	public UserListResult getGroupNames(String filter, int maxResults) {
		return doQuery(TPCUtils.TPCWebResource.GroupListingService, filter, maxResults);
	}

	@Override
	public UserListResult getUserNames(String filter, int maxResults) {
		return doQuery(TPCUtils.TPCWebResource.UserListingService, filter, maxResults);
	}
	
	protected UserListResult doQuery(TPCUtils.TPCWebResource resource, String filter, int maxResults) {
		final String METHOD = "doQuery";
		Log.entry(this, METHOD, resource, filter, Integer.valueOf(maxResults));
		URL url = null;
		try {
			// A malformed URL raised here leaves url null, so the IOException handler falls back
			// to the resource name as its insert.
			url = TPCUtils.getUrlToResource(resource);
			
			Map<String,String> args = new HashMap<String,String>(2, 0.99f);
			args.put("filter", filter);
			args.put("max", Integer.toString(maxResults));
			
			TPCRESTCall restCall = new TPCRESTCall(url, TPCRESTCall.Method.GET, args);
			
			SecurityResult result = restCall.call(SecurityResult.class);
			Log.exit(this, METHOD);
			
			return toUserListResult(result);
		} catch (IOException ioe) {
			Log.exception(this, METHOD, ioe);
			return new UserListResult("IWNR4029E", new String[] {
					(url == null ? resource.toString() : url.toString())
			});
		}
		catch (RESTException rex) {
			Log.exception(this, METHOD, rex);
			
			String[] inserts = null;
			
			// Prefer the message ID carried by the REST exception as the insert, and fall back to
			// the exception text when it has none.
			if (rex.getMsgId() == null) {
				inserts = new String[]{ rex.getMessage() };
			}
			else {
				inserts = new String[]{ rex.getMsgId() };
			}
			
			return new UserListResult("IWNR4028E", inserts);
		}
		catch (Exception ex) {
			Log.exception(this, METHOD, ex);
			
			String[] inserts = null;
			inserts = new String[]{ ex.getMessage() };
			
			return new UserListResult("IWNR4028E", inserts);
		}
	}
	
	protected UserListResult toUserListResult(SecurityResult result) {
		UserListResult ulr = new UserListResult();
		ulr.setNames(result.getList());
		return ulr;
	}
}
