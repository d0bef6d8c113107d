/*
 * Applies pair and driver inserts and removals to the repositories through one SessionDBCmdHandler
 * and records an undo action for each one that succeeds. Calling rollback undoes them newest first
 * through the repositories' object-model methods only, with no database call made here; commit
 * instead forgets the recorded actions.
 */
package com.ibm.csm.server.cache;

import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;

import java.util.ArrayList;

public class RepositoryTransaction {

	/**
	 * Pairs the affected object with its undo step; each subclass calls the inverse object-model
	 * operation of the action it records.
	 */
	private abstract class ActionLocal<T> {

		private final T object;

		public ActionLocal(T object) {
			this.object = object;
		}

		public abstract void rollback();

		public T getObject() {
			return this.object;
		}
	}

	private class AddPairAction extends ActionLocal<PairLocal> {

		public AddPairAction(PairLocal pair) {
			super(pair);
		}

		@Override
		public void rollback() {
			pairRepository.removePairFromObjectModel(getObject());
		}
	}

	private class RemovePairAction extends ActionLocal<PairLocal> {

		public RemovePairAction(PairLocal pair) {
			super(pair);
		}

		@Override
		public void rollback() {
			pairRepository.insertPairIntoObjectModel(getObject());
		}
	}

	private class AddDriverAction extends ActionLocal<DriverLocal> {

		public AddDriverAction(DriverLocal driver) {
			super(driver);
		}

		@Override
		public void rollback() {
			driverRepository.removeDriverFromObjectModel(getObject());
		}
	}

	private class RemoveDriverAction extends ActionLocal<DriverLocal> {

		public RemoveDriverAction(DriverLocal driver) {
			super(driver);
		}

		@Override
		public void rollback() {
			driverRepository.insertDriverIntoObjectModel(getObject());
		}
	}

	private ArrayList<ActionLocal<?>> actionsPerformed;
	private IPairRepository pairRepository = null;
	private IDriverRepository driverRepository = null;
	private SessionDBCmdHandler db = null;

	public RepositoryTransaction(SessionDBCmdHandler db, IPairRepository pairRepository, IDriverRepository driverRepository) {

		this.actionsPerformed = new ArrayList<>();

		// All three collaborators are required, so a null one fails construction with
		// IllegalArgumentException.
		if (null == db || null == pairRepository || null == driverRepository) {
			throw new IllegalArgumentException("Arguments must not be null");
		}

		this.db = db;
		this.pairRepository = pairRepository;
		this.driverRepository = driverRepository;

	}

	public void addPair(PairLocal pair) throws CSMDBException {

		try {

			pairRepository.insertPair(pair, db);
			// Recorded only after insertPair returns, so a failed insert leaves nothing to undo;
			// the exception is logged and rethrown.
			actionsPerformed.add(new AddPairAction(pair));

		} catch (CSMDBException e) {
			RMLog.log.exception(this, "addPair", e);
			throw e;
		}
	}

	public void removePair(PairLocal pair) throws CSMDBException {

		try {

			// A pair the repository does not hold is skipped without recording an action, so
			// rollback never reinserts a pair this transaction did not remove.
			if (!pairRepository.hasPair(pair)) {
				return;
			}

			pairRepository.removePair(pair, db);
			actionsPerformed.add(new RemovePairAction(pair));

		} catch (CSMDBException e) {
			RMLog.log.exception(this, "removePair", e);
			throw e;
		}
	}

	public void addDriver(DriverLocal driver) throws CSMDBException {

		try {

			this.driverRepository.insertDriver(driver, db);
			this.actionsPerformed.add(new AddDriverAction(driver));

		} catch (CSMDBException e) {
			RMLog.log.exception(this, "addDriver", e);
			throw e;
		}
	}

	public void removeDriver(DriverLocal driver) throws CSMDBException {

		try {

			// Same rule as removePair: an unknown driver is ignored and leaves no undo step.
			if (!this.driverRepository.hasDriver(driver)) {
				return;
			}

			this.driverRepository.deleteDriver(driver, db);
			this.actionsPerformed.add(new RemoveDriverAction(driver));

		} catch (CSMDBException e) {
			RMLog.log.exception(this, "removeDriver", e);
			throw e;
		}
	}

	/**
	 * Undoes the actions in the reverse of the order they were performed, last to first. The list
	 * is not cleared, so a second call repeats the same undo steps.
	 */
	public void rollback() {

		// For example, after addPair(P) then removeDriver(D), driver D is reinserted first and
		// pair P is removed second.
		for (int i = actionsPerformed.size() - 1; i >= 0; i--) {
			actionsPerformed.get(i).rollback();
		}
	}

	public void commit() {
		// Emptying the list makes a later rollback do nothing, and the same object can record new
		// actions afterwards.
		actionsPerformed.clear();
	}

	public SessionDBCmdHandler getSessionDBCmdHandler() {
		return db;
	}
}
