/*
 * The nested Holder's static field builds the one instance when Holder is first initialized.
 */
package com.mivovik.islamicringtonemp3offline;

/**
 * The app's shared service manager, created up front by the application.
 */
final class ServiceManager {

    static final class Holder {
        static final ServiceManager INSTANCE = new ServiceManager();
    }
}
