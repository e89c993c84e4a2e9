/*
 * Keeps one user's request state in a ThreadLocal: the logged-in user, the client IP and user
 * agent, access code hashes keyed by document id, and the chosen document filter and folders.
 * Request code installs an instance with saveInThread, the static helpers read or change it, and
 * removeFromThread drops it. Except for isLoggedIn, the static helpers dereference that instance
 * directly, so one must be saved first. It also builds the localized count of trial days left.
 */
package com.tallara.online.service;

import com.tallara.online.domain.User;
import com.tallara.online.utils.DigiProperties;
import com.tallara.online.utils.WebUtils;
import com.tallara.online.web.bean.DocumentFilter;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.faces.context.FacesContext;

import org.apache.commons.lang3.StringUtils;

public class UserData {

	/**
	 * Each thread sees only the instance it saved. getInstance returns null until saveInThread
	 * runs, and removing the instance keeps a reused thread from seeing an earlier request's data.
	 */
	private static final ThreadLocal<UserData> currentData = new ThreadLocal<UserData>();

	private User loggedInUser = null;

    private String ipAddress;
    private String userAgent;

	private Map<String, String> accessCodeHashMap = new HashMap<String, String>();
	private DocumentFilter documentFilter = DocumentFilter.ALL;
	private String documentFolderId = null;
	private String templateFolderId = null;

	public static UserData getInstance() {
		return currentData.get();
	}

	public static void saveInThread(UserData data) {
		currentData.set(data);
	}

	public static void removeFromThread() {
		currentData.remove();
	}

	public static void logIn(User user) {
		UserData data = getInstance();
		data.loggedInUser = user;
	}

	public static void logOut() {
		UserData data = getInstance();
		data.loggedInUser = null;
	}

	/**
	 * Checks for a missing instance first, so it returns false both when none is saved and when no
	 * user is logged in.
	 */
	public static boolean isLoggedIn() {
		if (getInstance() != null && getInstance().getUser() != null) {
			return true;
		}
		return false;
	}

	public static void addAccessCodeHash(String documentId, String accessCodeHash) {
		getInstance().getAccessCodeHashMap().put(documentId, accessCodeHash);
	}

	public static String getAccessCodeHash(String documentId) {
		return getInstance().getAccessCodeHashMap().get(documentId);
	}

	public static User user() {
		return getInstance().getUser();
	}

	public static String ipAddress() {
		return getInstance().getIpAddress();
	}

	public static String userAgent() {
		return getInstance().getUserAgent();
	}

	//
	// GETTERS and SETTERS
	//

	public User getUser() { return loggedInUser; }

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public Map<String, String> getAccessCodeHashMap() { return accessCodeHashMap; }

	public DocumentFilter getDocumentFilter() {
		return documentFilter;
	}

	public void setDocumentFilter(DocumentFilter documentFilter) {
		this.documentFilter = documentFilter;
		// Choosing a filter clears the folder, and choosing a folder resets the filter to ALL, so
		// after either setter the folder is null or the filter is ALL.
		this.documentFolderId = null;
	}

	public String getDocumentFolderId() {
		return documentFolderId;
	}

	public void setDocumentFolderId(String documentFolderId) {
		// Blank input is stored as null, so a null check alone covers "no folder".
		this.documentFolderId = StringUtils.isBlank(documentFolderId) ? null : documentFolderId;
		this.documentFilter = DocumentFilter.ALL;
	}

	public String getTemplateFolderId() {
		return templateFolderId;
	}

	public void setTemplateFolderId(String templateFolderId) {
		this.templateFolderId = StringUtils.isBlank(templateFolderId) ? null : templateFolderId;
	}

	public boolean isTrialHasProRights() {
		return DigiProperties.isTrialHasProRights();
	}

	public boolean isShowUpgradeButton() {
        return !getUser().isPro() && DigiProperties.isShowUpgradeButton();
	}

	public String getRequestLocale() {
		FacesContext instance = FacesContext.getCurrentInstance();
		Locale requestLocale = instance.getExternalContext().getRequestLocale();
		return WebUtils.convertToWebClientLocale(requestLocale);
	}

	public String getProDaysLeft() {

		StringBuilder ret = new StringBuilder("");

		User user = user();

		Date today = new Date();

		Date trial = user.getTrialTill();
		// Pro users get an empty string, and so does anyone whose trial end is already past. A
		// trial ending exactly now gives 0 days and the plural message.
		if (!user.isPro() && !today.after(trial)) {

			int days = daysBetween(today , trial);

			ret = new StringBuilder();
			if (days == 1) {
				ret.append(WebUtils.getMessage("common.proDayLeft"));
			} else {
				ret.append(MessageFormat.format(WebUtils.getMessage("common.proDaysLeft"), days));
			}
		}

		return ret.toString();
	}

	/**
	 * Helper method to get days between dates.
	 *
	 * @param d1 date 1 (cannot be later)
	 * @param d2 date 2 (cannot be earlier)
	 *
	 * @return int days
	 */
	private static int daysBetween(Date d1, Date d2) {

		Calendar day1 = new GregorianCalendar();
		day1.setTime(d1);

		Calendar day2 = new GregorianCalendar();
		day2.setTime(d2);

		// Days between
		int days = 0;

		// Do the math (a partial day counts as a whole one)
		while (day1.before(day2)) {
			// Steps one calendar day at a time until day1 reaches day2, so a partial day rounds
			// up. For example, 36 hours away steps to 24h and then 48h, which gives 2. Equal
			// dates, or a d1 after d2, give 0.
			day1.add(Calendar.DAY_OF_MONTH, 1);
			days++;
		}

		return days;
	}

}
