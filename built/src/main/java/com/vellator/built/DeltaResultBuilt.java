package com.vellator.built;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects of a class that were created, updated and deleted since a given time.
 */
public class DeltaResultBuilt {

    private final List<BuiltObject> createdAt = new ArrayList<BuiltObject>();
    private final List<BuiltObject> updatedAt = new ArrayList<BuiltObject>();
    private final List<BuiltObject> deletedAt = new ArrayList<BuiltObject>();

    /**
     * Each element must be a BuiltObject or the cast throws; the lists are copied, so later
     * changes to the arguments are not seen.
     */
    DeltaResultBuilt(List<Object> created, List<Object> updated, List<Object> deleted) {
        for (Object object : created) createdAt.add((BuiltObject) object);
        for (Object object : updated) updatedAt.add((BuiltObject) object);
        for (Object object : deleted) deletedAt.add((BuiltObject) object);
    }

    /**
     * Returns the held list itself, so changes made by the caller change this result.
     */
    public List<BuiltObject> createdAt() {
        return createdAt;
    }

    public List<BuiltObject> updatedAt() {
        return updatedAt;
    }

    public List<BuiltObject> deletedAt() {
        return deletedAt;
    }

    /**
     * @return the objects a sync writes again: the created and the updated ones.
     */
    List<BuiltObject> getSyncUpdateList() {
        // Created objects come first; an object held in both lists appears twice.
        List<BuiltObject> list = new ArrayList<BuiltObject>(createdAt);
        list.addAll(updatedAt);
        return list;
    }

    public int getCreatedCount() {
        return createdAt.size();
    }

    public int getUpdatedCount() {
        return updatedAt.size();
    }

    public int getDeletedCount() {
        return deletedAt.size();
    }
}
