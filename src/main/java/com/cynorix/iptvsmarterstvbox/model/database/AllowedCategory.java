/*
 * An immutable pair of a category id and its lock status, read from the category_locks table by
 * LiveStreamDbHelper.getCategoryLocks; any status other than "1" leaves the category unlocked.
 */
package com.cynorix.iptvsmarterstvbox.model.database;

/**
 * The parental lock of a category: a lock status of "1" means locked.
 */
public class AllowedCategory {
    private final String categoryId;
    private final String lockStatus;

    public AllowedCategory(String categoryId, String lockStatus) {
        this.categoryId = categoryId;
        this.lockStatus = lockStatus;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getLockStatus() {
        return lockStatus;
    }
}
