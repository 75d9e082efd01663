package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

import java.util.Arrays;

/**
 * Decides the administrator role from the configured list of administrator user names.
 */
public abstract class AbstractCredentialProvider implements CredentialProvider
{
    private String[] admins = new String[0];

    /** The user names of the administrators (comma separated in the settings). */
    public void setAdmins(String[] admins)
    {
        this.admins = admins;
    }

    @Override
    public boolean isAdmin() throws FesaException
    {
        return Arrays.asList(admins).contains(getUserName());
    }
}
