package com.tallara.online.service;

import com.tallara.online.domain.User;
import com.tallara.online.service.audit.AuditEventService;
import com.tallara.online.utils.DateUtils;
import com.tallara.online.utils.DigiProperties;

import java.util.Date;

public class UserRightsService {

	private AuditEventService auditEventService = new AuditEventService();

	public UserRightsService() {
	}

	/**
	 * Counts how many uploads were made this month and verifies is free limit exceeded.
	 *
	 * @param user client
	 * @return true if user can upload, false if not
	 */
	public boolean canUpload(User user) {

		// Pro and trial users have no upload limit.
		if (user.isProOrTrial()) {
			return true;

		} else { // Pro not

			// Get month 1st day or trial end, whichever is later
			Date firstDay = DateUtils.getFirstDayOfMonth();
			Date trial = user.getTrialTill();
			firstDay = trial.after(firstDay) ? trial : firstDay;

			// Count uploads
			int maxUploads = DigiProperties.getFreeMaxUploadCount();
			long uploadCount = auditEventService.getUploadCount(user, firstDay);
			// The comparison is strict, so with a limit of 5, uploads are allowed while the count
			// is 0 to 4.
			return uploadCount < maxUploads;
		}
	}

	/**
	 * Verifies that template can ONLY be uploaded if user is PRO or on trial.
	 *
	 * @param user client
	 * @return true if user can upload, false if not
	 */
	public boolean canUploadTemplate(User user) {
		return user.isProOrTrial();
	}

}
