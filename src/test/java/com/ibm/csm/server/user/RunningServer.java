package com.ibm.csm.server.user;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.storage.csm.gui.comm.fakeclient.FakeClient;
import com.ibm.websphere.crypto.PasswordUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the server of a test JVM the way its host does (CSM.startup), in a new folder of its own
 * under the working folder: the folder is the server root, it holds the database, the backups and
 * the basic registry file, which the test writes with the first administrator (db.init.user) and
 * a password of its own. Clients sign on as the GUI does (FakeClient).
 */
public final class RunningServer
{
	/** The first administrator, db.init.user's default. */
	public static final String ADMIN = "csmadmin";

	public static final String ADMIN_PASSWORD = "Adm1n-pw";

	private RunningServer()
	{
	}

	public static void start(String name) throws Exception
	{
		File root = Files.createTempDirectory(Paths.get("").toAbsolutePath(), name).toFile();
		System.setProperty("server.root", root.getPath());
		File registry = new File(root, "registries/basicregistry.xml");
		registry.getParentFile().mkdirs();
		String xml = "<server><basicRegistry id=\"basic\" realm=\"BasicRealm\"><user name=\"" + ADMIN + "\" password=\""
				+ PasswordUtil.encode(ADMIN_PASSWORD) + "\"/></basicRegistry></server>";
		Files.write(registry.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		CSMConfiguration.set("db.cloudscape.location", new File(root, "database/csmdb").getPath());
		CSMConfiguration.set("db.backup.location", new File(root, "database/backup").getPath());
		CSMConfiguration.set("db.autobackup.location", new File(root, "database/autobackup").getPath());
		CSMConfiguration.set("communications.port", "0");
		CSMConfiguration.set("communications.haPort", "0");
		CSM.getCSM().startup();
	}

	public static FakeClient signOn(String user, String password) throws CSMClientException
	{
		return new FakeClient("localhost", 0, new AuthenticationParcel(user, password), null);
	}

	/** An object of no parcel or message of the server's ports, which notes when it is read. */
	public static final class Stranger implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public static volatile boolean read;

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();
			read = true;
		}
	}
}
