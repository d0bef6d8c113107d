/*
 * Stand-in for the PST copier daemon library (outside code): the settings of one daemon run and
 * its transfer cycle. Each cycle sends the heat map of every device (at most maxNumber) to the
 * devices that hold remote copy secondaries of its volumes (autoDetect) and records the outcome;
 * cycles repeat every dataXferWin minutes.
 */
package com.ibm.storage.ess.et.sldt;

import com.ibm.storage.ess.et.sldt.entity.DS8KDevice;
import com.ibm.storage.ess.et.sldt.entity.SLDTDaemonXferResult;
import com.ibm.storage.ess.ni.application.fastccw.NIHMCConnection;
import com.ibm.storage.ess.ni.application.results.NIRelationship;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SLDTDaemonService {

	private boolean loadProfile = true;
	private boolean autoDetect = false;
	private boolean startNow = false;
	private int maxNumber = 30;
	private int dataXferWin = 720;
	private boolean ignorePstSupport = false;
	Thread thread;

	public void setLoadProfile(boolean loadProfile) {
		this.loadProfile = loadProfile;
	}

	public void setAutoDetect(boolean autoDetect) {
		this.autoDetect = autoDetect;
	}

	public void setStartNow(boolean startNow) {
		this.startNow = startNow;
	}

	public void setMaxNumber(int maxNumber) {
		this.maxNumber = maxNumber;
	}

	/** Minutes between two transfer cycles. */
	public void setDataXferWin(int dataXferWin) {
		this.dataXferWin = dataXferWin;
	}

	/** The stand-in boxes all support the transfer, so the support check has nothing to skip. */
	public void setIgnorePstSupport(boolean ignorePstSupport) {
		this.ignorePstSupport = ignorePstSupport;
	}

	boolean isStartNow() {
		return startNow;
	}

	long windowMillis() {
		return Math.max(1, dataXferWin) * 60000L;
	}

	/** Runs one transfer cycle over the devices of the device manager. */
	void transferAll() {
		SLDTDaemonManagerFactory factory = SLDTDaemonManagerFactory.getInstance();
		List<DS8KDevice> devices = factory.getDeviceManager().getDevices();
		devices = devices.subList(0, Math.min(maxNumber, devices.size()));
		for (DS8KDevice src : devices) {
			Date start = new Date();
			DS8KConnection conn = new DS8KConnection(src);
			int sourceResult = 0;
			Set<String> targets = new LinkedHashSet<String>();
			try {
				conn.triggerConnection();
				if (autoDetect) {
					targets.addAll(remoteCopyTargets(conn.getHmc(), conn.getEssName()));
				}
			} catch (DeviceConnectionException | NIServerException e) {
				sourceResult = DS8KDataXferException.SOURCE_CONNECTION_FAILED;
			}
			conn.disconnect();
			for (String target : targets) {
				transfer(factory, src, target, devices, start);
			}
			if (sourceResult != 0) {
				// The targets of an unreachable source are those it sent to before.
				for (SLDTDaemonXferResult r : factory.getResultManager()
						.getResultBySrc(src.getDeviceId())) {
					record(r, start, sourceResult);
				}
			}
		}
	}

	private void transfer(SLDTDaemonManagerFactory factory, DS8KDevice src, String target, List<DS8KDevice> devices,
			Date start) {
		DS8KDevice tgt = null;
		for (DS8KDevice d : devices) {
			if (DS8KConnection.essName(d.getDeviceId(), new String[] { target }) != null) {
				tgt = d;
			}
		}
		String tarId = tgt == null ? "IBM." + target.replace('.', '-') : tgt.getDeviceId();
		int result = 0;
		if (tgt == null) {
			result = DS8KDataXferException.TARGET_NOT_IN_DEVICE_LIST;
		} else {
			try {
				DS8KConnection conn = new DS8KConnection(tgt);
				conn.triggerConnection();
				conn.disconnect();
			} catch (DeviceConnectionException e) {
				result = DS8KDataXferException.TARGET_CONNECTION_FAILED;
			}
		}
		record(factory.getResultManager().result(src.getDeviceId(), tarId), start, result);
	}

	private void record(SLDTDaemonXferResult r, Date start, int result) {
		Date end = new Date();
		r.recordTransfer(start, end, result, new Date(start.getTime() + windowMillis()));
		try (PrintWriter log = new PrintWriter(new FileWriter(SLDTDaemonManagerFactory.getWorkDir() + "/xfer.log", true))) {
			log.println(end + " " + r.getSrcId() + " -> " + r.getTarId() + " result " + result);
		} catch (IOException e) {
			// the record in memory is kept; the log is only a trace
		}
	}

	/** The storage systems holding secondaries of the volumes of essName. */
	private static Set<String> remoteCopyTargets(NIHMCConnection hmc, String essName) throws NIServerException {
		Set<String> targets = new LinkedHashSet<String>();
		for (int lss = 0; lss < 256; lss++) {
			for (Object o : hmc.queryPPRC(true, essName, lss, 0, 255).getRelationshipList()) {
				NIVolumeID target = (NIVolumeID) ((NIRelationship) o).getResourcePair().getTarget();
				String name = target.getESS().getType() + "." + target.getESS().getSequence();
				if (!name.equals(essName)) {
					targets.add(name);
				}
			}
		}
		return targets;
	}
}
