package jp.co.draratro.mc.musicpro.base;

import jp.co.draratro.mc.musicpro.data.ProjectStore;

/**
 * Base holder for a single {@link ProjectStore} repository.
 */
public abstract class RepositoryHolder {

    /**
     * Set only by the constructor; subclasses read it directly.
     */
    protected ProjectStore repository;

    /**
     * Constructs a RepositoryHolder with the given repository.
     */
    public RepositoryHolder(ProjectStore repository) {
        this.repository = repository;
    }
}
