package com.torrotro.xlplatform.synthetic;

/**
 * An input hint given in a property specification.
 */
public interface InputHintSpecification {
}
