/*
 * Tracks a group name with two counters, total and updated, both starting at 0, and an optional
 * GroupCategory that can supply the name.
 */
package com.weldevex.missions.model;

import com.weldevex.missions.model.entity.GroupCategory;

public class PriceGroup {
    private String name;
    private int totalCount = 0;
    private int updatedCount = 0;

    private GroupCategory groupCategory = null;

    public String getName() {
        // Never returns null: an unset name reads as an empty string.
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GroupCategory getGroupCategory() {
        return groupCategory;
    }

    public void setGroupCategory(GroupCategory groupCategory) {
        this.groupCategory = groupCategory;
        // A non-null category overwrites the name with its own; passing null clears the category
        // but keeps whatever name was already set.
        if (this.groupCategory != null) {
            this.name = groupCategory.getName();
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getUpdatedCount() {
        return updatedCount;
    }

    public void setUpdatedCount(int updatedCount) {
        this.updatedCount = updatedCount;
    }
}
