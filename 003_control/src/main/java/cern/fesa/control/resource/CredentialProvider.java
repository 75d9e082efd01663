package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

/**
 * Supplies the current user's credentials and tells whether the user is a framework administrator.
 */
public interface CredentialProvider
{
    String getUserName() throws FesaException;

    String getPassword() throws FesaException;

    String getEmail() throws FesaException;

    /** Administrators also see the framework versions marked unreleased. */
    boolean isAdmin() throws FesaException;
}
