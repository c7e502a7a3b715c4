// Stand-in for the CI counter factory interface of the licence library, which is not here.
package com.torrotro.license.service;

public interface LicenseCiCounterFactory {
    LicenseCiCounter createCounter();
}
