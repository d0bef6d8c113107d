/*
 * Loads the SOAP connector port and admin credentials of an application-server profile whose
 * directories come from a subclass through getLocation, getProperties and getCell. The constructor
 * does all the reading in a fixed order: the port from portdef.props, then a credential from
 * soap.client.props, then one from the cell's security.xml. Any failure aborts construction.
 * Credentials are kept per source, keyed by SOURCE_SOAP_PROPERTIES or SOURCE_SECURITY_XML, and
 * read back with getPasswordAuthentication.
 */
package com.ibm.csm.server.ws;

import com.ibm.csm.server.log.RMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This configuration object reads the SOAP port and security settings of a
 * WebSphere profile.
 */
public abstract class SOAPConfig {

	private int soapPortNumber;

	/**
	 * Holds at most one credential per source key; a source that yields none leaves its key
	 * absent, so lookups for it return null.
	 */
	private Map<String, PasswordAuthentication> passwordAuthenticationMap = new HashMap<String, PasswordAuthentication>();

	public static final String SOURCE_SECURITY_XML = "LOCATION_SECURITY_XML";
	public static final String SOURCE_SOAP_PROPERTIES = "LOCATION_SOAP_PROPERTIES";

	public static final String PORTDEF = "portdef.props";
	public static final String SECURITY_XML = "security.xml";

	public static final String SOAP_CONNECTOR_ADDRESS = "SOAP_CONNECTOR_ADDRESS";
	public static final String SOAP_CLIENT_PROPS = "soap.client.props";

	public static final String LOCAL_SOAP_CLIENT_PROPS = "properties"
			+ File.separator + SOAP_CLIENT_PROPS;

	public static final String LOCAL_SOAP_CLIENT_PROPS_PENDING = LOCAL_SOAP_CLIENT_PROPS
			+ ".pending";

	private static final String SOAP_LOGIN_USERID_KEY = "com.ibm.SOAP.loginUserid";
	private static final String SOAP_LOGIN_PASSWORD_KEY = "com.ibm.SOAP.loginPassword";

	/**
	 * Create a new WebSphere configuration object and load the current
	 * configuration settings.
	 * 
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws XPathExpressionException
	 */
	public SOAPConfig() throws FileNotFoundException, IOException,
			XPathExpressionException, SAXException,
			ParserConfigurationException {
		// The abstract path getters run inside this superclass constructor, before subclass
		// instance fields are initialized, so implementations may rely only on static or external
		// values. With TIPConfig and tip.home set to /opt/tip on a Unix host, this resolves to
		// /opt/tip/profiles/TIPProfile/properties/portdef.props.
		File portdefFile = new File(getLocation() + File.separator
				+ getProperties() + File.separator + PORTDEF);
		Properties portdefProperties = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(portdefFile);
			portdefProperties.load(fis);
		} catch (FileNotFoundException e) {
			RMLog.log.exception(this, "SOAPConfig()", e);
			throw e;
		} catch (IOException e) {
			RMLog.log.exception(this, "SOAPConfig()", e);
			throw e;
		} finally {
			if (null != fis) {
				fis.close();
			}
		}

		String soapConnectorAddress = portdefProperties
				.getProperty(SOAP_CONNECTOR_ADDRESS);

		RMLog.log.debug(this, "TIPConfig()", "Found SOAP_CONNECTOR_ADDRESS of "
				+ soapConnectorAddress);

		// The value must be a port number, optionally padded with whitespace; for example " 8880 "
		// gives 8880. A missing key or non-numeric text ends construction with an unchecked
		// exception.
		soapPortNumber = Integer.parseInt(soapConnectorAddress.trim());

		// Same properties directory as portdef.props; an absent file here fails construction with
		// FileNotFoundException, and unlike the portdef read it is not logged first.
		populateSecurityInfoFromProperties(getLocation() + File.separator
				+ getProperties() + File.separator
				+ SOAPConfig.SOAP_CLIENT_PROPS);

		// Read last; because each source has its own key, credentials found in both files stay
		// available side by side.
		populateSecurityInfoFromXML(getLocation() + File.separator
				+ getCell() + File.separator + "security.xml");
	}

	protected abstract String getLocation();

	protected abstract String getProperties();

	protected abstract String getCell();

	public File getWIMConfigFile() {
		String parent = getLocation() + "/" + getCell();
		return new File(parent, "wim/config/wimconfig.xml");
	}

	public File getFileRegistryXMLFile() {
		String parent = getLocation() + "/" + getCell();
		return new File(parent, "fileRegistry.xml");
	}

	private void populateSecurityInfoFromProperties(String fileName)
			throws IOException {
		Properties soapClientProps = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileName);
			soapClientProps.load(fis);
		} finally {
			if (null != fis) {
				fis.close();
			}
		}

		String userId = soapClientProps.getProperty(SOAP_LOGIN_USERID_KEY);
		String password = soapClientProps
				.getProperty(SOAP_LOGIN_PASSWORD_KEY);
		// A credential is stored only when a password is present; the user id may still be null.
		// WSPasswordUtils.decode sends only values starting with {xor}, in any case, to the
		// server's decoder and returns all other values unchanged.
		if (password != null) {
			password = WSPasswordUtils.decode(password);
			PasswordAuthentication auth = new PasswordAuthentication(userId,
					password.toCharArray());
			this.passwordAuthenticationMap.put(SOURCE_SOAP_PROPERTIES, auth);
		}
	}

	private void populateSecurityInfoFromXML(String fileName)
			throws SAXException, IOException, ParserConfigurationException,
			XPathExpressionException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// external entities and DTDs are never resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(fileName);

		XPath xpath = XPathFactory.newInstance().newXPath();

		// Converting the node set to a string takes the first matching attribute in document
		// order.
		String expression = "//@activeUserRegistry";
		final String activeUserRegistry = xpath.evaluate(expression, doc);

		RMLog.log.debug(this, "populateSecurityInfoFromXML(String)",
				"Found activeUserRegistry '" + activeUserRegistry + "'");

		// the registry id is bound as a variable rather than pasted into the query
		xpath.setXPathVariableResolver(new XPathVariableResolver() {
			@Override
			public Object resolveVariable(QName variableName) {
				return activeUserRegistry;
			}
		});
		// Matches userRegistries elements on which any attribute, not one particular attribute,
		// equals the active registry value.
		String activeUserRegistryQuery = "//userRegistries[@*=$activeUserRegistry]";
		NodeList nodes = (NodeList) xpath.evaluate(activeUserRegistryQuery,
				doc, XPathConstants.NODESET);

		RMLog.log.debug(this, "populateSecurityInfoFromXML(String)",
				"Found " + nodes.getLength() + " nodes");

		// Each match overwrites the same key, so with several matches the last one in document
		// order is kept; with none, no security.xml credential is stored.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			NamedNodeMap map = node.getAttributes();
			String serverId = map.getNamedItem("serverId").getNodeValue();
			String serverPassword = map.getNamedItem("serverPassword")
					.getNodeValue();
			serverPassword = WSPasswordUtils.decode(serverPassword);

			PasswordAuthentication auth = new PasswordAuthentication(serverId,
					serverPassword.toCharArray());
			this.passwordAuthenticationMap.put(SOURCE_SECURITY_XML, auth);
		}
	}

	public int getSoapPortNumber() {
		return soapPortNumber;
	}

	/**
	 * Pass SOURCE_SOAP_PROPERTIES or SOURCE_SECURITY_XML; any other key, or a source that held no
	 * credential, gives null.
	 */
	public PasswordAuthentication getPasswordAuthentication(String location) {
		return this.passwordAuthenticationMap.get(location);
	}

}
