// Stand-in for the lab's configuration-database client library: the client of one environment. Its
// service talks HTTP to stubs.configdb.ConfigDbServer at the base URL that the settings give.
package de.gsi.aco.sv.data.service.configdb.fesa.client;

import de.gsi.aco.sv.data.service.configdb.fesa.FesaDataManagementService;
import de.gsi.aco.sv.data.service.configdb.fesa.domain.InstantiationUnitDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class FesaDataManagementClient
{
    /**
     * Settings file on the class path; its keys can be overridden by system properties.
     */
    private static final String SETTINGS = "/fesa-settings.properties";

    private static final String URL_KEY = "configdb.url.";

    public enum DbEnvironment
    {
        DEV_GSI, INT_GSI, PRO_GSI
    }

    private final FesaDataManagementService service;

    private FesaDataManagementClient(String baseUrl)
    {
        this.service = new HttpDataManagementService(baseUrl);
    }

    /**
     * The base URL is read from the settings on each call (key {@code configdb.url.<env>}), by
     * default {@code http://localhost:18480/<env in lower case>}.
     */
    public static FesaDataManagementClient getInstance(DbEnvironment env)
    {
        String key = URL_KEY + env.name();
        Properties settings = new Properties();
        try (InputStream in = FesaDataManagementClient.class.getResourceAsStream(SETTINGS))
        {
            if (in != null)
            {
                settings.load(in);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        String defaultUrl = "http://localhost:18480/" + env.name().toLowerCase();
        return new FesaDataManagementClient(System.getProperty(key, settings.getProperty(key, defaultUrl)));
    }

    public FesaDataManagementService getDataManagementService()
    {
        return service;
    }

    /**
     * Sends each call as one HTTP request below the base URL; any status but 2xx throws.
     */
    private static class HttpDataManagementService implements FesaDataManagementService
    {
        private final String baseUrl;

        private final HttpClient http = HttpClient.newHttpClient();

        HttpDataManagementService(String baseUrl)
        {
            this.baseUrl = baseUrl;
        }

        @Override
        public String getBaseUrl()
        {
            return baseUrl;
        }

        @Override
        public void insertClassDesign(String xml, String userName, String cpu) throws IOException
        {
            send("POST", "class-design?user=" + encode(userName) + "&cpu=" + encode(cpu), xml);
        }

        @Override
        public void insertDeployment(String xml, String userName, String cpu) throws IOException
        {
            send("POST", "deployment?user=" + encode(userName) + "&cpu=" + encode(cpu), xml);
        }

        @Override
        public void insertInstantiationUnit(String xml, String userName) throws IOException
        {
            send("POST", "instantiation-unit?user=" + encode(userName), xml);
        }

        @Override
        public String extractInstantiationUnit(String deployUnitName, String serverName) throws IOException
        {
            return send("GET", "instantiation-unit?deployUnit=" + encode(deployUnitName) + "&server="
                    + encode(serverName), null);
        }

        @Override
        public String extractInstantiationUnit(InstantiationUnitDefinition definition) throws IOException
        {
            return send("GET", "instantiation-unit?deployUnit=" + encode(definition.getDeployUnitName())
                    + "&fec=" + encode(definition.getFecName()) + "&server="
                    + encode(definition.getServerName()), null);
        }

        @Override
        public void removeInstantiationUnit(String serverName) throws IOException
        {
            send("DELETE", "instantiation-unit?server=" + encode(serverName), null);
        }

        private String send(String method, String pathAndQuery, String body) throws IOException
        {
            HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8);
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/" + pathAndQuery))
                    .method(method, publisher).build();
            HttpResponse<String> response;
            try
            {
                response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted: " + method + " " + request.uri(), e);
            }
            if (response.statusCode() / 100 != 2)
            {
                throw new IOException("Configuration database answered " + response.statusCode() + " to " + method
                        + " " + request.uri() + ": " + response.body());
            }
            return response.body();
        }

        private static String encode(String value)
        {
            return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
        }
    }
}
