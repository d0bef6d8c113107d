/*
 * Exception that carries an HTTP status code, either 400 or 413.
 */
package com.ibm.storage.csm.gui.servlet;

class HTTPParameterException extends Exception{
	
	private static final long serialVersionUID = 1L;
	private Error httpErrorCode;
	
	enum Error{
		BAD_REQUEST(400),
		REQUEST_ENTITY_TOO_LARGE(413)
		;
		
		private int errorCode;
		
		Error(int errorCode){
			this.errorCode = errorCode;
		}
		
		public int getCode(){
			return errorCode;
		}
	}
	
	public HTTPParameterException(String message, Error httpErrorCode) {
		// For example, "Too big" with REQUEST_ENTITY_TOO_LARGE gives "Too big Error code: 413".
		super(message + " Error code: " + httpErrorCode.getCode());
		this.httpErrorCode = httpErrorCode;
	}
	
	public int getCode(){
		return httpErrorCode.getCode();
	}

}
