/*
 * Carries a message as a severity, a field name, a summary key, a text key and format arguments.
 * The constructor is private, so instances come only from the static factories, and the factories
 * without a textKey reuse the summary key as the text key.
 */
package com.tallara.online.service;

public class Message {
	
	public enum Severity { 
		ERROR, INFO, 
	}
	
	/**
	 * Passes summaryKey twice, so getTextKey returns the same key as getSummaryKey.
	 */
	public static Message error(String field, String summaryKey, Object... args) {
		return new Message(Severity.ERROR, field, summaryKey, summaryKey, args);
	}
	
	public static Message error(String field, String summaryKey, String textKey, Object... args) {
		return new Message(Severity.ERROR, field, summaryKey, textKey, args);
	}

	public static Message info(String field, String summaryKey, Object... args) {
		return new Message(Severity.INFO, field, summaryKey, summaryKey, args);
	}

	public static Message info(String field, String summaryKey, String textKey, Object... args) {
		return new Message(Severity.INFO, field, summaryKey, textKey, args);
	}

	// The severity of this message (error, info, etc).
	private Severity severity;
	private String field;
	private String summaryKey;
	private String textKey;
	private Object[] args;
	
	/**
	 * Keeps the varargs array as passed, and getArgs returns that same array.
	 */
	private Message(Severity severity, String field, String summaryKey, String textKey, Object... args) {
		this.severity = severity;
		this.field = field;
		this.summaryKey = summaryKey;
		this.textKey = textKey;
		this.args = args;
	}

	public Severity getSeverity() {
		return severity;
	}

	public String getField() {
		return field;
	}

	public String getSummaryKey() {
		return summaryKey;
	}

	public String getTextKey() {
		return textKey;
	}

	public Object[] getArgs() {
		return args;
	}

}
