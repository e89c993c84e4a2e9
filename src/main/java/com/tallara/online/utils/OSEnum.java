/*
 * Operating-system families onto which FileUtils.getOperatingSystem maps os.name, with OTHER as
 * the catch-all.
 */
package com.tallara.online.utils;

public enum OSEnum {

    WINDOWS, MAC_OS_X, LINUX, OTHER;
}
