/*
 * Manages the users of a basic registry in a server XML file, on top of the parent's DOM, with the
 * missing-file case turned on so a new registry starts empty. Reading collects name-to-password
 * pairs from user elements directly under any basicRegistry. Adding encodes a clear password with
 * PasswordUtil unless it is already in stored form, then updates the first matching user or
 * appends a new one under the first basicRegistry, which is created on demand. Changes stay in
 * memory until save.
 */
package com.ibm.csm.wlp.tools;

import com.ibm.websphere.crypto.InvalidPasswordEncodingException;
import com.ibm.websphere.crypto.PasswordUtil;
import com.ibm.ws.crypto.util.UnsupportedCryptoAlgorithmException;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The app server's basic user registry file: a server element holding a basicRegistry element
 * with one user element (name, password) per user. Passwords are stored encoded.
 */
public class WLPServerDocument extends WLPDocument {

	private static final String BASIC_REGISTRY_TAG = "basicRegistry";
	private static final String USER_TAG = "user";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String PASSWORD_ATTRIBUTE = "password";

	/**
	 * Reads the registry file; a file that is not there reads as a registry without users.
	 */
	public WLPServerDocument(File file) throws ParserConfigurationException, SAXException, IOException {
		// true: a missing file starts as a lone server element, so getBasicRegistry has a root to
		// append to.
		super(file, true);
	}

	/**
	 * @return the stored (encoded) password of each user, by user name
	 */
	public Map<String, String> getRegistryUsers() {
		// LinkedHashMap keeps document order; a name seen twice keeps its later password at its
		// first position.
		Map<String, String> users = new LinkedHashMap<String, String>();
		NodeList registries = document.getElementsByTagName(BASIC_REGISTRY_TAG);
		for (int i = 0; i < registries.getLength(); i++) {
			NodeList children = registries.item(i).getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Node child = children.item(j);
				// Only direct children count, so a user element nested deeper is ignored; an
				// absent attribute reads as the empty string from getAttribute.
				if (child instanceof Element && USER_TAG.equals(child.getNodeName())) {
					users.put(((Element) child).getAttribute(NAME_ATTRIBUTE), ((Element) child).getAttribute(PASSWORD_ATTRIBUTE));
				}
			}
		}
		return users;
	}

	/**
	 * Adds the user, or sets the password of the user of that name.
	 * 
	 * @param password the password: in stored form when encrypted is true, else clear text that is
	 *           encoded with the app server's password encoding
	 * @param encoding the name of the encoding asked for clear text passwords
	 */
	public void addRegistryUser(String username, String password, String encoding, boolean encrypted)
			throws InvalidPasswordEncodingException, UnsupportedCryptoAlgorithmException {
		// Encoding happens before the lookup, so an unknown encoding throws and leaves the
		// document unchanged.
		String stored = encrypted ? password : PasswordUtil.encode(password, encoding);
		Element user = findUser(username);
		if (user == null) {
			user = document.createElement(USER_TAG);
			user.setAttribute(NAME_ATTRIBUTE, username);
			// Only the name is set before appending; the password is set below on both paths.
			getBasicRegistry().appendChild(user);
		}
		user.setAttribute(PASSWORD_ATTRIBUTE, stored);
	}

	/**
	 * Removes the user; a user not in the registry is no change.
	 */
	public void removeUser(String username) {
		Element user = findUser(username);
		// Searches again after each removal until no match is left, so every duplicate entry of
		// the name goes.
		while (user != null) {
			user.getParentNode().removeChild(user);
			user = findUser(username);
		}
	}

	private Element findUser(String username) {
		NodeList users = document.getElementsByTagName(USER_TAG);
		for (int i = 0; i < users.getLength(); i++) {
			Element user = (Element) users.item(i);
			// The cast holds because getElementsByTagName returns only elements; the parent check
			// limits matches to users directly inside a basicRegistry, in any registry of the
			// document.
			if (BASIC_REGISTRY_TAG.equals(user.getParentNode().getNodeName()) && username.equals(user.getAttribute(NAME_ATTRIBUTE))) {
				return user;
			}
		}
		return null;
	}

	/**
	 * @return the basicRegistry element, added to the server element when there is none
	 */
	private Element getBasicRegistry() {
		NodeList registries = document.getElementsByTagName(BASIC_REGISTRY_TAG);
		if (registries.getLength() > 0) {
			return (Element) registries.item(0);
		}
		Element registry = document.createElement(BASIC_REGISTRY_TAG);
		// A registry created here always gets these fixed id and realm attributes.
		registry.setAttribute("id", "basic");
		registry.setAttribute("realm", "BasicRealm");
		document.getDocumentElement().appendChild(registry);
		return registry;
	}
}
