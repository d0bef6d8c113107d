/*
 * Deletes one snapshot, given by name, through SnapshotService and reshapes the messages for the
 * outcome. A successful result string is reported as IWNH1670I naming the volume and the box. A
 * command failure from the device is reported with the box, the device's result code and the
 * volume name as inserts. Any other XIV exception goes to the client's generic handling.
 */
package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapshot.SnapshotService;

/**
 * Handles snapshot deletion on a XIV device.
 * 
 */
public class SnapshotDeleter extends CommandExecutor<String> {

	private final XIVHardwareClient hardwareClient;
	private final SnapshotService service;

	/**
	 * Create a new instance of SnapshotDeleter.
	 * 
	 * @param client
	 *            the XIVHardwareClient
	 * @param service
	 *            the underlying service handling the command
	 */
	public SnapshotDeleter(XIVHardwareClient client, SnapshotService service) {
		super(client, "IWNH1665E");
		this.hardwareClient = client;
		this.service = service;
	}

	@Override
	protected String executeCommand(String input) throws XIVException {
		return service.deleteSnapshot(input);
	}

	@Override
	protected CommandResult processResults(String result,
			String cmdFailedMsgID, String volName) {

		// The superclass result is built first and kept for failures; only a successful result
		// string replaces it.
		CommandResult cmdResult = super.processResults(result, cmdFailedMsgID,
				volName);

		if (isSuccessful(result)) {
			cmdResult = new CommandResult("IWNH1670I", new String[] { volName,
					hardwareClient.getBoxIDAndName() });
		}

		return cmdResult;
	}

	@Override
	protected CommandResult handleXIVException(XIVException xivEx,
			String msgKey, String volName) {

		// Only XIVCommandException carries a device result code, which is placed between the box
		// and the volume name in the inserts.
		if (xivEx instanceof XIVCommandException) {
			String boxIDandName = hardwareClient.getBoxIDAndName();
			String resultCode = ((XIVCommandException) xivEx).getCommandResult();

			String[] inserts = new String[] { boxIDandName, resultCode, volName };

			return hardwareClient.handleXIVExceptionSpecialInserts(xivEx,
					msgKey, inserts);

		}

		// Other exception types get only the message key, with no volume name.
		return hardwareClient.handleXIVException(xivEx, msgKey);
	}
}
