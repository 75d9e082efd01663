package cern.fesa.control.resource;

/**
 * The credentials of the tests (set as credentialProvider.class by the test run): user "tester",
 * an administrator when the admin list names it.
 */
public class TestCredentialProvider extends AbstractCredentialProvider
{
    @Override
    public String getUserName()
    {
        return "tester";
    }

    @Override
    public String getPassword()
    {
        return "";
    }

    @Override
    public String getEmail()
    {
        return "tester@localhost";
    }
}
