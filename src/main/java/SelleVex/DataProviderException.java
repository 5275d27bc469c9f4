package SelleVex;

/**
 * The checked exception that GmailSchemaRegistry.getGmail() and forProvider() declare.
 */
public class DataProviderException extends Exception {
}
