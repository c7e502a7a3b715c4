// Stand-in for LicenseService of the licence library, which is not here; it holds no licence.
package com.torrotro.license.service;

/**
 * Holds no licence, so the licence is always expired. Counts CIs per type through its counter,
 * made on first use by the factory given to initialize.
 */
public class LicenseService {
    private LicenseCiCounterFactory counterFactory;
    private LicenseCiCounter counter;

    public void initialize(LicenseCiCounterFactory counterFactory) {
        this.counterFactory = counterFactory;
    }

    public boolean isLicenseExpired() {
        return true;
    }

    public synchronized LicenseCiCounter getCounter() {
        if (counter == null) {
            counter = counterFactory.createCounter();
        }
        return counter;
    }

    public LicenseTransaction startTransaction() {
        return new LicenseTransaction();
    }

    /**
     * Undoes the counts registered in the transaction.
     */
    public void rollbackTransaction(LicenseTransaction transaction) {
        getCounter().rollback(transaction);
    }
}
