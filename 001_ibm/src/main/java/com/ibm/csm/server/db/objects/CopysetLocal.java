/*
 * Holds one copy set's stored attributes as values fixed by the constructor, with plain getters.
 * The only behaviour beyond that is getElements, which looks up the copy set's points through
 * SessionDBCmdHandler using the stored ID and session name.
 */
package com.ibm.csm.server.db.objects;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.db.SessionDBCmdHandler;

import java.util.List;

public class CopysetLocal {
	private String copysetID;
	private String copysetKey;
	private String consistencyLevel;
	private String sessionName;
	private boolean inGame;
	private boolean isValid;
	private CmdResult lastResult;
	private boolean isVerified;

	public CopysetLocal(String copysetID, String copysetKey, String consistencyLevel, String sessionName,
			boolean inGame, boolean isValid, CmdResult lastResult, boolean isVerified) {
		super();
		this.copysetID = copysetID;
		this.copysetKey = copysetKey;
		this.consistencyLevel = consistencyLevel;
		this.sessionName = sessionName;
		this.inGame = inGame;
		this.isValid = isValid;
		this.lastResult = lastResult;
		this.isVerified = isVerified;
	}

	public String getConsistencyLevel() {
		return consistencyLevel;
	}

	public String getCopysetID() {
		return copysetID;
	}

	public boolean isInGame() {
		return inGame;
	}

	public boolean isValid() {
		return isValid;
	}

	public boolean isVerified() {
		return isVerified;
	}

	public CmdResult getLastResult() {
		return lastResult;
	}
	
	public String getSessionName() {
		return sessionName;
	}
	
	/**
	 * Runs the lookup on every call instead of caching it, so the result reflects the handler's
	 * current data for this copy set ID within this session.
	 */
	public List<Element> getElements() {
		return SessionDBCmdHandler.findPointsByCopysetAsElement(getCopysetID(), getSessionName());
	}

	public String getCopysetKey() {
		return copysetKey;
	}

}
