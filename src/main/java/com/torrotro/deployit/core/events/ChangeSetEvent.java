/*
 * Carries one ChangeSet, set at construction and exposed only through a getter with no setter.
 */
package com.torrotro.deployit.core.events;

import com.torrotro.deployit.repository.ChangeSet;

public class ChangeSetEvent {

    private ChangeSet changeSet;

    /**
     * Keeps the given reference without copying it, and a null changeSet is accepted unchecked.
     */
    public ChangeSetEvent(final ChangeSet changeSet) {
        this.changeSet = changeSet;
    }

    public ChangeSet getChangeset() {
        return changeSet;
    }
}
