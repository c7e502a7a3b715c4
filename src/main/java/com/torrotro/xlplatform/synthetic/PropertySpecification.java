/*
 * Describes one property of a synthetic type through getters, with only the name required.
 * Single-valued attributes return Optional, so a caller can tell an attribute that was never given
 * from one that was set.
 */
package com.torrotro.xlplatform.synthetic;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface PropertySpecification {
    String getName();

    Optional<String> getKind();

    Optional<String> getCategory();

    Optional<String> getLabel();

    Optional<String> getDescription();

    Optional<Boolean> getRequired();

    Optional<Boolean> getPassword();

    Optional<Boolean> getExportAsSecret();

    Optional<Boolean> getAsContainment();

    Optional<Boolean> getNested();

    Optional<Integer> getOrder();

    Optional<String> getSize();

    Optional<String> getDefault();

    Optional<Boolean> getHidden();

    Optional<Boolean> getInspectionProperty();

    /**
     * Aliases come back as a Set, so duplicates collapse, while enum values are a List that keeps
     * repeats and order.
     */
    Set<String> getAliases();

    Optional<Boolean> getTransient();

    Optional<String> getCandidateValuesFilter();

    Optional<Boolean> getReadOnly();

    Optional<String> getEnumClass();

    List<String> getEnumValues();

    Optional<String> getReferencedType();

    List<ValidationRuleSpecification> getValidationRules();

    List<InputHintSpecification> getInputHints();
}
