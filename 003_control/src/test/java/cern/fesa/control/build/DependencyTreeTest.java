/*
 * Writes small design, deploy-unit and instance files into a temporary workspace and checks the
 * order in which BuildManager and DependencyContainer place them. Each file goes through write,
 * which wraps it in a FesaDocument; the header and design helpers build information blocks at
 * version 1.0.0 with FESA version 7.3.0.
 */
package cern.fesa.control.build;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.fesa.control.release.DependencyContainer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.header.DesignClassHeader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The release order of documents: dependencies first, deploy units after their classes, instances
 * last.
 */
class DependencyTreeTest
{
    /**
     * JUnit injects a fresh temporary directory for each test, so files written by one test never
     * reach another.
     */
    @TempDir
    File workspace;

    @Test
    void sortsDependenciesFirstAndInstancesLast() throws Exception
    {
        // A composes B and associates C, while C associates A back; B has no relationships at all.
        FesaDocument a = write("A/src/A.design", design("A", "<relationship><composition>" + header("class", "B")
                + "</composition><association>" + header("class", "C") + "</association></relationship>"));
        FesaDocument b = write("B/src/B.design", design("B", ""));
        FesaDocument c = write("C/src/C.design", design("C", "<relationship><association>" + header("class", "A")
                + "</association></relationship>"));
        // The deploy unit D lists only class A.
        FesaDocument deployUnit = write("D/src/D.deploy", "<deploy-unit><information>" + header("deploy-unit", "D")
                + "<fesa-version>7.3.0</fesa-version></information><class>" + header("class", "A")
                + "</class></deploy-unit>");
        // The instance file lies inside the deploy unit's D folder and holds only an empty root
        // element.
        FesaDocument instance = write("D/src/test/fec1/D.instance", "<instantiation-unit/>");

        // The input puts the deploy unit and the instance before the classes, so the asserted
        // order can only come from the sort.
        List<FesaDocument> sorted = BuildManager.sortFesaDocuments(new ArrayList<FesaDocument>(Arrays.asList(
                deployUnit, instance, a, c, b)));

        // Expected order: C, then B, then A (which composes B), then the deploy unit, then the
        // instance.
        assertEquals(Arrays.asList(c, b, a, deployUnit, instance), sorted);
        List<String> dependencies = new ArrayList<String>();
        // Although D names only A, the dependencies come back as C, B and A, in that order.
        for (DesignClassHeader header : BuildManager.getDependencies(deployUnit))
        {
            dependencies.add(header.getName());
        }
        assertEquals(Arrays.asList("C", "B", "A"), dependencies);
    }

    @Test
    void aClassSortsAfterTheClassItComposes() throws Exception
    {
        DependencyContainer a = new DependencyContainer(write("A/src/A.design", design("A", "<relationship><composition>"
                + header("class", "B") + "</composition></relationship>")));
        DependencyContainer b = new DependencyContainer(write("B/src/B.design", design("B", "")));

        // The exact values 1 and -1 are asserted, not merely their signs.
        assertEquals(1, a.compareTo(b));
        assertEquals(-1, b.compareTo(a));
    }

    private FesaDocument write(String path, String xml) throws IOException
    {
        File file = new File(workspace, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), xml);
        return new FesaDocument(file);
    }

    /**
     * For example, header("class", "B") gives class-name B with class-major-version 1, minor 0 and
     * tiny 0; with "deploy-unit" the tags become deploy-unit-name and so on.
     */
    private static String header(String kind, String name)
    {
        return "<" + kind + "-name>" + name + "</" + kind + "-name><" + kind + "-major-version>1</" + kind
                + "-major-version><" + kind + "-minor-version>0</" + kind + "-minor-version><" + kind
                + "-tiny-version>0</" + kind + "-tiny-version>";
    }

    private static String design(String name, String relationships)
    {
        return "<equipment-model><information>" + header("class", name)
                + "<fesa-version>7.3.0</fesa-version></information>" + relationships + "</equipment-model>";
    }
}
