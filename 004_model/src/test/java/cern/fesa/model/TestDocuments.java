/*
 * Builds the fixtures the model tests share. write puts XML text into a file under a test folder
 * and wraps it in a FesaDocument, design assembles a minimal design-class document around a body,
 * and names turns element lists into their name attributes for order-sensitive assertions.
 */
package cern.fesa.model;

import cern.fesa.model.document.FesaDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Writes the small documents the model tests run on.
 */
public final class TestDocuments
{
    private TestDocuments()
    {
    }

    /**
     * Writes xml to dir/relativePath, creating the folders.
     */
    public static FesaDocument write(File dir, String relativePath, String xml) throws IOException
    {
        File file = new File(dir, relativePath);
        // Creates nested folders such as "C/src" so that deep relative paths can be written in one
        // call.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), xml);
        return new FesaDocument(file);
    }

    public static String design(String name, String version, String body)
    {
        // The version needs at least three dot-separated parts: "1.0.0" gives {"1", "0", "0"},
        // while "1.0" would throw ArrayIndexOutOfBoundsException on v[2].
        String[] v = version.split("\\.");
        return "<equipment-model><information><class-name>" + name + "</class-name><class-major-version>" + v[0]
                + "</class-major-version><class-minor-version>" + v[1] + "</class-minor-version><class-tiny-version>"
                + v[2] + "</class-tiny-version><fesa-version>7.0.0</fesa-version></information>" + body
                + "</equipment-model>";
    }

    /**
     * @return the name attributes of the elements, in their order
     */
    public static List<String> names(List<Element> elements)
    {
        List<String> names = new ArrayList<>();
        elements.forEach(e -> names.add(e.getAttribute("name")));
        return names;
    }
}
