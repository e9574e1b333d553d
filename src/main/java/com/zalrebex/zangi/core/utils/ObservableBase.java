/*
 * Gives subclasses one call that marks the object changed and then notifies, because
 * notifyObservers skips all observers unless setChanged was called first.
 */
package com.zalrebex.zangi.core.utils;

import java.util.Observable;

public abstract class ObservableBase extends Observable {
    protected void notifyChanged(Object arg) {
        super.setChanged();
        super.notifyObservers(arg);
    }
}
