// Stand-in for the lab's configuration-database server: the store behind the client library
// de.gsi.aco.sv.data.service.configdb.fesa, its REST read interface (also read as the release
// database), and the WebDAV server that documentation is uploaded to.
package stubs.configdb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps what it is sent in a data folder, one sub-folder per environment (the first path segment of
 * the base URL, e.g. {@code dev_gsi}):
 * <ul>
 * <li>{@code <env>/equipment-model/<dbId>.xml} and {@code <env>/deploy-unit/<dbId>.xml}: class
 * designs and deployments as sent; one per name and version.</li>
 * <li>{@code <env>/instance-unit/<server-name>.xml}: instantiation units, with the device IDs it
 * gave.</li>
 * <li>{@code <env>/last-id}: the last ID given (designs, deployments and devices share it).</li>
 * <li>{@code dav/...}: files uploaded with PUT below {@code /dav/}.</li>
 * </ul>
 * Calls of the client library, below {@code /<env>/}: {@code POST class-design}, {@code POST deployment},
 * {@code POST instantiation-unit}, {@code GET instantiation-unit?deployUnit=&server=[&fec=]},
 * {@code DELETE instantiation-unit?server=}. REST reads, answered with a JSON array (empty when nothing
 * is held): {@code equipment-model/<name>[/<M>/<m>/<t>]}, {@code deploy-unit/<name>[/<M>/<m>/<t>]},
 * {@code deploy-unit/<name>/<M>/<m>/<t>/equipment-model}, {@code instance-unit/<du>/<fec>/device},
 * {@code device/<name>}.
 */
public class ConfigDbServer
{
    private static final String CLASS = "class";

    private static final String DEPLOY_UNIT = "deploy-unit";

    private static final String DESIGNS = "equipment-model";

    private static final String INSTANCES = "instance-unit";

    private static final String[] DEVICE_TAGS = { "device-instance", "global-instance" };

    private final HttpServer server;

    private final Path dataFolder;

    /**
     * @param port the port on this machine, 0 for any free one (see {@link #getPort()})
     */
    public ConfigDbServer(int port, Path dataFolder) throws IOException
    {
        this.dataFolder = dataFolder;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.createContext("/", this::handle);
    }

    /**
     * Arguments: port and data folder.
     */
    public static void main(String[] args) throws IOException
    {
        ConfigDbServer configDb = new ConfigDbServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        configDb.start();
        System.out.println("Configuration database stand-in on port " + configDb.getPort() + ", data in " + args[1]);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/dav/"))
            {
                dav(exchange, method, dataFolder.resolve(path.substring(1)));
                return;
            }
            List<String> segments = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
            if (segments.size() < 2)
            {
                reply(exchange, 404, "", "text/plain");
                return;
            }
            Path env = dataFolder.resolve(segments.get(0));
            List<String> request = segments.subList(1, segments.size());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (request.size() == 1 && !"GET".equals(method))
            {
                change(exchange, method + " " + request.get(0), env, body);
            }
            else if (request.get(0).equals("instantiation-unit"))
            {
                extract(exchange, env, query(exchange));
            }
            else
            {
                JSONArray result = read(env, request);
                reply(exchange, result == null ? 404 : 200, result == null ? "" : result.toString(),
                        "application/json");
            }
        }
        catch (Exception e)
        {
            reply(exchange, 500, e.toString(), "text/plain");
        }
        finally
        {
            exchange.close();
        }
    }

    private void dav(HttpExchange exchange, String method, Path file) throws IOException
    {
        if ("PUT".equals(method))
        {
            boolean replaced = Files.exists(file);
            Files.createDirectories(file.getParent());
            Files.write(file, exchange.getRequestBody().readAllBytes());
            reply(exchange, replaced ? 204 : 201, "", "text/plain");
        }
        else if (Files.isRegularFile(file))
        {
            byte[] content = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
            exchange.getResponseBody().write(content);
        }
        else
        {
            reply(exchange, 404, "", "text/plain");
        }
    }

    private void change(HttpExchange exchange, String call, Path env, String body) throws Exception
    {
        switch (call)
        {
        case "POST class-design":
            storeHeaderDocument(env, DESIGNS, CLASS, body);
            break;
        case "POST deployment":
            storeHeaderDocument(env, DEPLOY_UNIT, DEPLOY_UNIT, body);
            break;
        case "POST instantiation-unit":
            storeInstantiationUnit(env, body);
            break;
        case "DELETE instantiation-unit":
            Path unit = unitFile(env, query(exchange).get("server"));
            if (!Files.deleteIfExists(unit))
            {
                reply(exchange, 404, "No instantiation unit " + unit.getFileName(), "text/plain");
                return;
            }
            break;
        default:
            reply(exchange, 404, "", "text/plain");
            return;
        }
        reply(exchange, 200, "", "text/plain");
    }

    /**
     * Stores a class design or deployment; one that has the name and version of a stored one
     * replaces it and keeps its ID.
     */
    private void storeHeaderDocument(Path env, String folder, String prefix, String xml) throws Exception
    {
        Element header = header(parse(xml));
        String name = text(header, prefix + "-name");
        String version = version(header, prefix);
        Stored same = stored(env.resolve(folder)).stream()
                .filter(s -> name.equals(text(s.header, prefix + "-name")) && version.equals(version(s.header, prefix)))
                .findFirst().orElse(null);
        int id = same != null ? same.id : nextId(env);
        Files.createDirectories(env.resolve(folder));
        Files.writeString(env.resolve(folder).resolve(id + ".xml"), xml, StandardCharsets.UTF_8);
    }

    /**
     * Stores the unit under its server name. A device without an ID gets the ID that the device of
     * that name had in the unit stored before, else a new one.
     */
    private void storeInstantiationUnit(Path env, String xml) throws Exception
    {
        Document unit = parse(xml);
        Path file = unitFile(env, text(header(unit), "server-name"));
        Map<String, String> knownIds = new HashMap<>();
        if (Files.exists(file))
        {
            for (Element device : devices(parse(file).getDocumentElement()))
            {
                knownIds.put(device.getAttribute("name"), device.getAttribute("ID"));
            }
        }
        for (Element device : devices(unit.getDocumentElement()))
        {
            if (!device.hasAttribute("ID"))
            {
                String id = knownIds.get(device.getAttribute("name"));
                device.setAttribute("ID", id != null ? id : String.valueOf(nextId(env)));
            }
        }
        Files.createDirectories(file.getParent());
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(unit),
                new StreamResult(file.toFile()));
    }

    private void extract(HttpExchange exchange, Path env, Map<String, String> query) throws Exception
    {
        String serverName = query.get("server");
        Path file = unitFile(env, serverName);
        if (Files.exists(file))
        {
            Element header = header(parse(file));
            String fec = serverName.substring(serverName.lastIndexOf('.') + 1);
            if (text(header, "deploy-unit-name").equals(query.get("deployUnit"))
                    && query.getOrDefault("fec", fec).equals(fec))
            {
                reply(exchange, 200, Files.readString(file, StandardCharsets.UTF_8), "application/xml");
                return;
            }
        }
        reply(exchange, 404, "No instantiation unit " + serverName + " of " + query.get("deployUnit"), "text/plain");
    }

    /**
     * @return the answer to a REST read, null for a path that is none
     */
    private JSONArray read(Path env, List<String> request) throws Exception
    {
        String kind = request.get(0);
        int size = request.size();
        String version = size >= 5 ? String.join(".", request.subList(2, 5)) : null;
        if (kind.equals(DESIGNS) && (size == 2 || size == 5))
        {
            return headers(env, DESIGNS, CLASS, request.get(1), version);
        }
        if (kind.equals(DEPLOY_UNIT) && (size == 2 || size == 5))
        {
            return headers(env, DEPLOY_UNIT, DEPLOY_UNIT, request.get(1), version);
        }
        if (kind.equals(DEPLOY_UNIT) && size == 6 && request.get(5).equals(DESIGNS))
        {
            return deployUnitClasses(env, request.get(1), version);
        }
        if (kind.equals(INSTANCES) && size == 4 && request.get(3).equals("device"))
        {
            return devices(env, request.get(1), request.get(2), null);
        }
        if (kind.equals("device") && size == 2)
        {
            return devices(env, null, null, request.get(1));
        }
        return null;
    }

    /**
     * Stored designs or deployments of that name, of that version unless it is null.
     */
    private JSONArray headers(Path env, String folder, String prefix, String name, String version) throws Exception
    {
        JSONArray result = new JSONArray();
        for (Stored s : stored(env.resolve(folder)))
        {
            if (name.equals(text(s.header, prefix + "-name"))
                    && (version == null || version.equals(version(s.header, prefix))))
            {
                result.put(headerJson(s.header, prefix, s.id));
            }
        }
        return result;
    }

    /**
     * The classes of a stored deployment; those whose design is stored are described by it.
     */
    private JSONArray deployUnitClasses(Path env, String name, String version) throws Exception
    {
        JSONArray result = new JSONArray();
        for (Element entry : deployedClasses(env, name, version))
        {
            JSONArray design = headers(env, DESIGNS, CLASS, text(entry, CLASS + "-name"), version(entry, CLASS));
            result.put(design.isEmpty() ? headerJson(entry, CLASS, null) : design.get(0));
        }
        return result;
    }

    /**
     * Devices of the stored instantiation units: of one deploy unit and FEC, or of one name.
     */
    private JSONArray devices(Path env, String deployUnitName, String fecName, String deviceName) throws Exception
    {
        JSONArray result = new JSONArray();
        for (Path file : files(env.resolve(INSTANCES)))
        {
            Document unit = parse(file);
            Element header = header(unit);
            String serverName = text(header, "server-name");
            String unitDeployUnit = text(header, DEPLOY_UNIT + "-name");
            String fec = serverName.substring(serverName.lastIndexOf('.') + 1);
            if (deployUnitName != null && !(deployUnitName.equals(unitDeployUnit) && fecName.equals(fec)))
            {
                continue;
            }
            List<Element> entries = deployedClasses(env, unitDeployUnit, version(header, DEPLOY_UNIT));
            for (Element classElement : children(child(unit.getDocumentElement(), "classes")))
            {
                String className = classElement.getTagName();
                Element entry = entries.stream().filter(e -> className.equals(text(e, CLASS + "-name"))).findFirst()
                        .orElse(null);
                for (Element device : devices(classElement))
                {
                    if (deviceName == null || deviceName.equals(device.getAttribute("name")))
                    {
                        result.put(deviceJson(device, serverName, fec, className, entry));
                    }
                }
            }
        }
        return result;
    }

    private JSONObject deviceJson(Element device, String serverName, String fec, String className, Element entry)
    {
        JSONObject json = new JSONObject();
        json.put("deviceName", device.getAttribute("name"));
        json.put("serverName", serverName);
        json.put("fecName", fec);
        json.put("fecname", fec);
        json.put("className", className);
        json.put("classname", className);
        if (entry != null)
        {
            json.put("classVersionMajor", Integer.parseInt(text(entry, CLASS + "-major-version")));
            json.put("classVersionMinor", Integer.parseInt(text(entry, CLASS + "-minor-version")));
            json.put("classVersionTiny", Integer.parseInt(text(entry, CLASS + "-tiny-version")));
            json.put("classversion", version(entry, CLASS));
        }
        for (String setting : new String[] { "accelerator", "acceleratorZone", "timingDomain" })
        {
            NodeList values = device.getElementsByTagName(setting);
            if (values.getLength() > 0)
            {
                json.put(setting, ((Element) values.item(0)).getAttribute("value"));
            }
        }
        if (device.hasAttribute("ID"))
        {
            json.put("dbId", Integer.parseInt(device.getAttribute("ID")));
        }
        return json;
    }

    /**
     * A design or deployment with the fields that both REST readers map.
     */
    private static JSONObject headerJson(Element header, String prefix, Integer dbId)
    {
        int major = Integer.parseInt(text(header, prefix + "-major-version"));
        int minor = Integer.parseInt(text(header, prefix + "-minor-version"));
        int tiny = Integer.parseInt(text(header, prefix + "-tiny-version"));
        JSONObject json = new JSONObject();
        json.put("name", text(header, prefix + "-name"));
        json.put("versionMajor", major);
        json.put("versionMinor", minor);
        json.put("versionTiny", tiny);
        json.put("majorVersion", major);
        json.put("minorVersion", minor);
        json.put("tinyVersion", tiny);
        json.put("version", version(header, prefix));
        json.put("fesaVersion", text(header, "fesa-version"));
        json.put("frameworkVersion", text(header, "fesa-version"));
        json.put("state", text(header, "state"));
        json.put("description", text(header, "description"));
        json.put("dbId", dbId);
        return json;
    }

    /**
     * The class entries of the stored deployment of that name and version; empty when none is
     * stored.
     */
    private List<Element> deployedClasses(Path env, String name, String version) throws Exception
    {
        for (Stored deployUnit : stored(env.resolve(DEPLOY_UNIT)))
        {
            if (name.equals(text(deployUnit.header, DEPLOY_UNIT + "-name"))
                    && version.equals(version(deployUnit.header, DEPLOY_UNIT)))
            {
                return classEntries(deployUnit.header.getOwnerDocument());
            }
        }
        return new ArrayList<>();
    }

    /**
     * The elements of a deployment that name a class ({@code class-name} and its version).
     */
    private static List<Element> classEntries(Document deployUnit)
    {
        List<Element> entries = new ArrayList<>();
        NodeList names = deployUnit.getElementsByTagName(CLASS + "-name");
        for (int i = 0; i < names.getLength(); i++)
        {
            entries.add((Element) names.item(i).getParentNode());
        }
        return entries;
    }

    private static List<Element> devices(Element parent)
    {
        List<Element> devices = new ArrayList<>();
        for (String tag : DEVICE_TAGS)
        {
            NodeList nodes = parent.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++)
            {
                devices.add((Element) nodes.item(i));
            }
        }
        return devices;
    }

    private static final class Stored
    {
        final int id;

        final Element header;

        Stored(int id, Element header)
        {
            this.id = id;
            this.header = header;
        }
    }

    /**
     * The stored designs or deployments of a folder, by ID.
     */
    private static List<Stored> stored(Path folder) throws Exception
    {
        List<Stored> stored = new ArrayList<>();
        for (Path file : files(folder))
        {
            stored.add(new Stored(Integer.parseInt(file.getFileName().toString().replace(".xml", "")),
                    header(parse(file))));
        }
        stored.sort(Comparator.comparingInt(s -> s.id));
        return stored;
    }

    private static List<Path> files(Path folder) throws IOException
    {
        if (!Files.isDirectory(folder))
        {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(folder))
        {
            return files.sorted().collect(Collectors.toList());
        }
    }

    private static Path unitFile(Path env, String serverName)
    {
        return env.resolve(INSTANCES).resolve(serverName + ".xml");
    }

    private static int nextId(Path env) throws IOException
    {
        Path lastId = env.resolve("last-id");
        int id = Files.exists(lastId) ? Integer.parseInt(Files.readString(lastId).trim()) + 1 : 1;
        Files.createDirectories(env);
        Files.writeString(lastId, String.valueOf(id));
        return id;
    }

    /**
     * The {@code information} element of a document.
     */
    private static Element header(Document document)
    {
        return child(document.getDocumentElement(), "information");
    }

    /**
     * "major.minor.tiny" from the {@code <prefix>-major-version}... children.
     */
    private static String version(Element parent, String prefix)
    {
        return text(parent, prefix + "-major-version") + "." + text(parent, prefix + "-minor-version") + "."
                + text(parent, prefix + "-tiny-version");
    }

    /**
     * The trimmed text of the first child element with that tag, "" when there is none.
     */
    private static String text(Element parent, String tag)
    {
        Element child = child(parent, tag);
        return child == null ? "" : child.getTextContent().trim();
    }

    private static Element child(Element parent, String tag)
    {
        return children(parent).stream().filter(e -> e.getTagName().equals(tag)).findFirst().orElse(null);
    }

    private static List<Element> children(Element parent)
    {
        List<Element> children = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                children.add((Element) n);
            }
        }
        return children;
    }

    private static Document parse(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static Document parse(Path file) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
    }

    private static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String body, String contentType) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
