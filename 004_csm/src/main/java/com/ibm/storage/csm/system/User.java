package com.ibm.storage.csm.system;

import java.io.Serializable;

/**
 * Ordered by name alone, but equal only when name and classification both match. Two entries with
 * the same name and different classification compare as 0 yet are not equal.
 */
public class User implements Comparable<User>, Serializable {

	private static final long serialVersionUID = 3991293909760306639L;
	private String name;
	private int classification;
	private String role;
	
	/**
	 * USER and GROUP also match the principal type values tested in UserHandler.getCurrentUsers.
	 */
	public static final int USER = 0;
	public static final int GROUP = 1;
	public static final int USER_LDAP = 2;
	public static final int GROUP_LDAP = 3;
	public static final int USER_NOT_FOUND = 4;
	public static final int GROUP_NOT_FOUND = 5;
	
	public static final String ADMINISTRATOR = "Administration";
	
	/**
	 * User class to represent a csm user
	 * @param id name of the user
	 * @param user classification of the user
	 */
	public User(String id, int user) {
		this.name = id;
		this.classification = user;
		// Role defaults to empty rather than null.
		this.role = "";
	}
	
	public User(String id, int user, String usrRole) {
		this.name = id;
		this.classification = user;
		this.role = usrRole;		
	}
	/**
	 * Method to get the name of the user
	 * @return user name
	 */
	public String getName() {
		return name;
	}
	
	public int getClassification() {
		return classification;
	}

	public void setRole(String usrRole){
		this.role = usrRole;		
	}
	
	public String getRole(){
		return role;
	}
	@Override
	public int compareTo(User o) {
		return this.name.compareTo(o.getName());
	}
	
	@Override
	public boolean equals(Object obj){
		if(obj instanceof User){
			User other = (User)obj;
			// Role is not part of equality.
			return this.name.equals(other.getName()) && this.classification==other.getClassification();
		}else
			return false;
	}

	@Override
	public int hashCode(){
		// Role is not part of the hash, matching equals.
		return 31 * (name == null ? 0 : name.hashCode()) + classification;
	}
}
