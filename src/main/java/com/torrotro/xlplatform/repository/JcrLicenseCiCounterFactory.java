/*
 * Builds a LicenseCiCounter seeded with how many CIs of each type the repository search returns
 * when createCounter is called.
 */
package com.torrotro.xlplatform.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.license.service.LicenseCiCounter;
import com.torrotro.license.service.LicenseCiCounterFactory;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Makes the licence's CI counter, starting from the number of CIs of each type in the repository.
 */
public class JcrLicenseCiCounterFactory implements LicenseCiCounterFactory {
    private final RepositoryService repositoryService;

    public JcrLicenseCiCounterFactory(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public LicenseCiCounter createCounter() {
        // Each listed CI maps to 1 under its type and Integer::sum adds up duplicates, so two CIs
        // of one type and one of another give counts 2 and 1; an empty result gives an empty map.
        Map<Type, Integer> counts = repositoryService.list(new SearchParameters()).stream()
                .collect(Collectors.toMap(ConfigurationItemData::getType, ci -> 1, Integer::sum));
        return new LicenseCiCounter(counts);
    }
}
