package com.nimbusds.authzstore.codecs;

/**
 * Invalid generic code exception.
 */
public class InvalidGenericCodeException extends Exception {
}
