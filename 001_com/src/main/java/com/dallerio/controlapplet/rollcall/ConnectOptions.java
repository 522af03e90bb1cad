/*
 * Holds the choices for one connection: where templates and menus come from, the account type, a
 * user level and a fast-menus flag, with codes given by the constants above. A new instance starts
 * from fixed defaults, and clone gives a separate copy that later setters on either object do not
 * affect.
 */
package com.dallerio.controlapplet.rollcall;

public class ConnectOptions {	
	public static final int ACCOUNT_TYPE_SYSTEM = 1;
	public static final int ACCOUNT_TYPE_ADMINISTRATOR = 2;
	public static final int ACCOUNT_TYPE_OPERATOR = 3;

	public static final short TEMPLATE_FROM_LOCAL_CACHE = 1;
	public static final short TEMPLATE_FROM_UNIT = 2;
	public static final short TEMPLATE_FROM_FILE = 3;
	
	public static final short MENU_FROM_LOCAL_CACHE = 1;
	public static final short MENU_FROM_UNIT = 2;
	
	private short templateSource;
	private short menuSource;
	private int accountType;
	private int userLevel;
	private boolean fastMenus;
	
	/**
	 * The setters below store any value without checking it against the constants, so a code
	 * outside them is kept as given.
	 */
	public ConnectOptions() {
		templateSource = TEMPLATE_FROM_LOCAL_CACHE;
		menuSource = MENU_FROM_LOCAL_CACHE;
		userLevel = 2;
		accountType = ACCOUNT_TYPE_ADMINISTRATOR;
		fastMenus = true;
	}
	
	@Override
	public ConnectOptions clone() {
		ConnectOptions newOptions = new ConnectOptions();		
		newOptions.templateSource = templateSource;
		newOptions.menuSource = menuSource;
		newOptions.userLevel = userLevel;
		newOptions.accountType = accountType;
		newOptions.fastMenus = fastMenus;
		
		return newOptions;
	}
	
	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}
	
	public short getTemplateSource() {
		return templateSource;
	}
	
	public void setTemplateSource(short source) {
		this.templateSource = source;
	}
	
	public short getMenuSource() {
		return menuSource;
	}
	
	public void setMenuSource(short source) {
		this.menuSource = source;
	}
	
	public void setUserLevel(int level) {
		this.userLevel = level;
	}
	
	public int getUserLevel() {
		return userLevel;
	}
	
	public boolean getFastMenus() {
		return fastMenus;
	}
	
	public void setFastMenus(boolean value) {
		fastMenus = value;
	}
	
}
