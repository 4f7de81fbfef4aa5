package com.lanveria.engine.device;

/**
 * One address-book entry as ContactsImpl reads it.
 */
public class Contact {
	public String id;
	public String name;
	public String mobileNumber;
	public String homeNumber;
	public String workNumber;
	public String otherNumber;
	public long timestamp;
}
