package com.weldevex.missions;

/**
 * An error passed to SSFinishListener: a title and message, and the request that failed, if any.
 */
public class SSError {
	private String errorTitle;
	private String errorMessage;
	private SSRequest request;

	public SSError() {
	}

	/**
	 * Takes the request's title and message and keeps the request.
	 */
	public SSError(SSRequest request) {
		setRequest(request);
	}

	public SSError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public SSError(String errorMessage, String errorTitle) {
		this.errorMessage = errorMessage;
		this.errorTitle = errorTitle;
	}

	/**
	 * Falls back to the generic "Error" title.
	 */
	public String getErrorTitle() {
		if (errorTitle == null || errorTitle.length() == 0) {
			return Config.getApplicationContext().getString(R.string.error);
		}
		return errorTitle;
	}

	public void setErrorTitle(String errorTitle) {
		this.errorTitle = errorTitle;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public SSRequest getRequest() {
		return request;
	}

	public void setRequest(SSRequest request) {
		this.request = request;
		if (request != null) {
			errorTitle = request.getErrorTitle();
			errorMessage = request.getErrorMessage();
		}
	}
}
