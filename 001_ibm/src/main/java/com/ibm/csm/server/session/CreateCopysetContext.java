/*
 * Holds the working state of one add-copyset command against a single session: the session, the
 * command date, a database handler with a repository transaction built on it, a status listener,
 * and per-copyset AddResults. Instances come only from Builder, because the constructor is
 * private. The sequence lists and the state manager can be supplied up front; any left null are
 * looked up on first use and then cached. Commit and rollback act on the database handler first
 * and the repository transaction second.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.cache.RepositoryTransaction;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A container object storing the context for the
 * AddCopyset command.
 */
public class CreateCopysetContext {

	private final SessionLocal session;
	private final Date cmdDate;
	private SessionDBCmdHandler db;
	private RepositoryTransaction rt;
	private CommandStatusListener listener;
	private List<Sequence> sequencesToAssimilate = null;
	private List<Sequence> sequencesInOrder = null;
	private StateMgr stateMgr = null;
	/**
	 * Filled only by setAddResults, which stores the same AddResults here and in copySetIDMap so
	 * results can be found by object or by ID.
	 */
	private Map<CopySet, AddResults> copySetMap = new HashMap<CopySet, AddResults>();
	private Map<String, AddResults> copySetIDMap = new HashMap<String, AddResults>();
	
	/**
	 * Only Builder.build calls this; all other fields are assigned there.
	 */
	private CreateCopysetContext(SessionLocal session, Date cmdDate) {
		this.session=session;
		this.cmdDate = cmdDate;
	}

	public SessionLocal getSession() {
		return session;
	}

	public String getSessionName() {
		return session.getSessionName();
	}

	public SessionDBCmdHandler getDB() {
		return db;
	}
	
	public RepositoryTransaction getRepositoryTransaction() {
		return rt;
	}

	/**
	 * Both db and rt are null unless Builder.database was called, so this then throws
	 * NullPointerException. If db.rollback throws CSMDBException, rt.rollback is never reached.
	 */
	public void rollbackTransactions() throws CSMDBException {
		db.rollback();
		rt.rollback();
	}

	/**
	 * If db.commit throws, rt.commit is skipped, so the repository transaction stays uncommitted
	 * while the exception propagates.
	 */
	public void commitTransactions() throws CSMDBException {
		db.commit();
		rt.commit();
	}

	public Date getCmdDate() {
		return cmdDate;
	}

	public CommandStatusListener getCommandStatusListener() {
		return listener;
	}

	/**
	 * A later call with a copyset that has the same ID replaces the value that
	 * getResultsByCopySetID returns for that ID.
	 */
	public void setAddResults(CopySet copySet, AddResults value) {
		copySetMap.put(copySet, value);
		copySetIDMap.put(copySet.getCopySetID(), value);
	}

	public AddResults getResultsByCopySet(CopySet copySet) {
		return copySetMap.get(copySet);
	}

	public AddResults getResultsByCopySetID(String copySetID) {
		return copySetIDMap.get(copySetID);
	}

	/**
	 * Built from the session's copy rules on the first call unless the builder supplied a list;
	 * every later call returns that same cached list.
	 */
	public List<Sequence> getAssimilationSequences() {
		if (sequencesToAssimilate==null) {
			sequencesToAssimilate = ProcessorHelper.assimilateSequences(session.getCopyRules().getSequences());
		}
		return sequencesToAssimilate;
	}

	/**
	 * Depends on getStateManager, so the first call may also trigger the state manager lookup.
	 */
	public List<Sequence> getOrderedSequences() {
		if (sequencesInOrder==null) {
			sequencesInOrder = ProcessorHelper.orderSequences(getStateManager());
		}
		return sequencesInOrder;
	}

	public StateMgr getStateManager() {
		if (stateMgr==null) {
			stateMgr = StateMgr.getStateMgr(session.getSessionName());
		}
		return stateMgr;
	}
	
	/**
	 * Returns the internal map itself, so changes made by the caller show up in this context.
	 */
	public Map<CopySet, AddResults> getResults() {
	    return copySetMap;
	}

	public static class Builder {
		private final SessionLocal session;
		private final Date cmdDate;
		private SessionDBCmdHandler db;
		private RepositoryTransaction rt;
		private CommandStatusListener listener;
		private List<Sequence> sequencesInOrder = null;
		private List<Sequence> sequencesToAssimilate = null;
		private StateMgr stateMgr = null;

		public Builder(SessionLocal session, Date cmdDate) {
			this.session=session;
			this.cmdDate = cmdDate;
		}

		/**
		 * This is the only place rt is created, bound to the same handler together with
		 * Repository.pair and Repository.driver. Skipping this call leaves both db and rt null in
		 * the built context.
		 */
		public Builder database(SessionDBCmdHandler db) {
			this.db = db;
			rt = new RepositoryTransaction(db,
					Repository.pair, Repository.driver);
			return this;
		}

		public Builder listener(CommandStatusListener listener) {
			this.listener=listener;
			return this;
		}

		public Builder sequencesInOrder(List<Sequence> sequences) {
			sequencesInOrder=sequences;
			return this;
		}

		public Builder sequencesToAssimilate(List<Sequence> sequences) {
			sequencesToAssimilate=sequences;
			return this;
		}

		public Builder stateMgr(StateMgr stateMgr) {
			this.stateMgr=stateMgr;
			return this;
		}

		/**
		 * Fields that are still null here are filled lazily by the context's getters.
		 */
		public CreateCopysetContext build() {
			CreateCopysetContext context = new CreateCopysetContext(session, cmdDate);
			context.db=db;
			context.rt=rt;
			context.listener=this.listener;
			context.sequencesInOrder=sequencesInOrder;
			context.sequencesToAssimilate=sequencesToAssimilate;
			context.stateMgr=stateMgr;
			return context;
		}
	}

}
