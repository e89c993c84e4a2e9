package com.tallara.online.domain;

/** Folder status **/
public enum FolderStatus {
    NEW, DELETED;
}
