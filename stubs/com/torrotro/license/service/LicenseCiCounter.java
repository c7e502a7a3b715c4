// Stand-in for the CI counter of the licence library, which is not here; it applies no limits.
package com.torrotro.license.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import scala.collection.Seq;

import static scala.collection.JavaConversions.seqAsJavaList;

/**
 * Counts the CIs in the repository per type, starting from the counts it is made with.
 */
public class LicenseCiCounter {
    private final Map<Type, Integer> counts = new ConcurrentHashMap<>();

    public LicenseCiCounter(Map<Type, Integer> initialCounts) {
        counts.putAll(initialCounts);
    }

    public void registerCisCreation(Seq<ConfigurationItem> cis, LicenseTransaction transaction) {
        seqAsJavaList(cis).forEach(ci -> registerTypeCreation(ci.getType(), transaction));
    }

    public void registerTypesCreation(Seq<Type> types, LicenseTransaction transaction) {
        seqAsJavaList(types).forEach(type -> registerTypeCreation(type, transaction));
    }

    public void registerTypeRemoval(Type type, LicenseTransaction transaction) {
        counts.merge(type, -1, Integer::sum);
        transaction.removed.add(type);
    }

    private void registerTypeCreation(Type type, LicenseTransaction transaction) {
        counts.merge(type, 1, Integer::sum);
        transaction.created.add(type);
    }

    void rollback(LicenseTransaction transaction) {
        transaction.created.forEach(type -> counts.merge(type, -1, Integer::sum));
        transaction.removed.forEach(type -> counts.merge(type, 1, Integer::sum));
        transaction.created.clear();
        transaction.removed.clear();
    }
}
