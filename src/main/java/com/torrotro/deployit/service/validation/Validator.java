package com.torrotro.deployit.service.validation;

/**
 * Validates configuration items; the repository resource takes it but calls nothing on it.
 */
public class Validator {
}
