/*
 * Abstract list entry whose sort order puts folders before non-folders. Within each group, newer
 * getUpdated values come first, because the comparison is reversed.
 */
package com.tallara.online.domain;

public abstract class ListItem extends BaseEntity implements Comparable<ListItem> {

	public abstract int getId();

	public abstract String getExternalId();

	public abstract User getAuthor();

	public abstract String getName();

	public abstract boolean isTemplate();

	public abstract boolean isFolder();

	@Override
	public int compareTo(ListItem item) {
		if (isFolder() && !item.isFolder()) {
			return -1;
		} else if (!isFolder() && item.isFolder()) {
			return 1;
		} else {
			return item.getUpdated().compareTo(getUpdated());
		}
	}
}
