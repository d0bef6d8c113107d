package com.ibm.csm.server.ha.db;

import com.ibm.csm.server.ha.HaObject;

import java.util.Arrays;

/** 
 * A SqlStatement object is storage for the SQL statement and associated 
 * parameters that are needed to have SQL statement executed.<br/>
 *
 */
public final class SqlStatement implements HaObject {

	/** 190628395824350001L */
	private static final long serialVersionUID = 190628395824350001L;
	
	/** SQL statement string to be saved */
	private final String sqlString;
	
	/** Parameter objects to be associated with the SQL statement string */
	private final Object[] objArr;
	
	/**
	 * Constructor for the SqlStatement object
	 * 
	 * @param sqlString String containing the SQL statement
	 * @param objArr SQL parameters that are associated with the SQL statement
	 */
	public SqlStatement(String sqlString, Object[] objArr) {
		// Both null and blank SQL throw NullPointerException. Blank means nothing left after trim,
		// and the stored string is not trimmed.
		if(sqlString == null)
			throw new NullPointerException("The SQL string was NULL");
		
		if(sqlString.trim().length() == 0)
			throw new NullPointerException("The SQL string is zero length");
		
		this.sqlString = sqlString; 
		// Parameters may be null, meaning none. The array is not copied.
		this.objArr = objArr;
	}
	
	/**
	 * Gets the SQL String
	 * 
	 * @return the sqlString
	 */
	public final String getSqlString() {
		return sqlString;
	}
	/**
	 * Gets the Array of parameters associated with the SQL String
	 * 
	 * @return the objArr
	 */
	public final Object[] getObjArr() {
		return objArr;
	}
	
	public final String toString() {
		StringBuffer str = new StringBuffer(sqlString);
		// "X=?" with {5,"a"} prints "X=?; ( 5, a)". Null parameters print the bare SQL.
		if(objArr != null) {
			int arrLen = objArr.length;
			str.append("; ( ");
			for(int i=0; i < arrLen; i++) {
				str.append(objArr[i]);
				if( (i+1) < arrLen )
					str.append(", ");
			}
			str.append(")");
		}

		return str.toString();
	}
	
	public final boolean equals(Object o) {
		if( !(o instanceof SqlStatement) )
			return false;
		
		SqlStatement obj = (SqlStatement) o;
		
		// A null parameter array equals only another null array. Elements are compared with their
		// own equals.
		return (sqlString.equals(obj.sqlString) && Arrays.equals(objArr, obj.objArr) ? true : false );
	}

	public final int hashCode() {
		// Arrays.hashCode gives 0 for null parameters, so equal statements hash alike.
		return sqlString.hashCode() + Arrays.hashCode(objArr); 
	}
}
