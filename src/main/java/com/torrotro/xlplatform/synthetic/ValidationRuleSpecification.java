package com.torrotro.xlplatform.synthetic;

/**
 * A validation rule given in a property specification.
 */
public interface ValidationRuleSpecification {
}
