/*
 * Logo kinds, each with a lowercase key. A map built once when the class loads turns a key back
 * into its constant, and getEnum returns null for an unknown key.
 */
package com.tallara.online.domain;

import java.util.HashMap;
import java.util.Map;

public enum LogoType {
	
	WEB("web"), EMAIL("email");
	
	private static final Map<String, LogoType> typesByValue = new HashMap<String, LogoType>();
    static {
        for (LogoType type : LogoType.values()) {
 			typesByValue.put(type.getType(), type);
        }
    }

	private final String type;

	private LogoType(String type) {
		this.type = type;
	}
	
	public static LogoType getEnum(String type) {
        return typesByValue.get(type);
    }

	public final String getType() {
		return type;
	}
	
	
	
}
