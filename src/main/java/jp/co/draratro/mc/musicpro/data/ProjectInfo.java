/*
 * Mutable record for one project's ID, name, storage path, created and updated times and sort
 * order, read and written through plain getters and setters. Numeric fields start at 0 and text
 * fields at an empty string, so a fresh object returns no null until a setter stores one.
 */
package jp.co.draratro.mc.musicpro.data;

public class ProjectInfo implements Cloneable {

    private long id = 0;
    private long createdAt = 0;
    private String name = "";
    private long updatedAt = 0;
    private long sortOrder = 0;
    private String path = "";

    public long getSortOrder() {
        return sortOrder;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getId() {
        return id;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
