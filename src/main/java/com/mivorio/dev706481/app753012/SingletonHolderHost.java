/*
 * Holds one instance in a nested class, created when SingletonHolder is first initialised.
 */
package com.mivorio.dev706481.app753012;

public final class SingletonHolderHost {

    static final class SingletonHolder {
        public static final SingletonHolderHost INSTANCE = new SingletonHolderHost();
    }

    private SingletonHolderHost() {
    }
}
