package cern.fesa.control.build;

import cern.fesa.control.release.DependencyContainer;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The classes a document depends on, transitively: a class on its associated and composed
 * classes, a deploy unit on its classes. Dependencies are followed through the class projects of
 * the workspace that holds the document's project; a class with no project there ends its branch.
 * Both lists are sorted dependencies first.
 */
public class DependencyTree
{
    private final File workspace;

    private final List<DesignClassHeader> sortedDependencies = new ArrayList<DesignClassHeader>();

    private final List<FesaDocument> sortedProcessedDocuments = new ArrayList<FesaDocument>();

    /** The documents reached so far, so that a dependency cycle ends. */
    private final Set<FesaDocument> reached = new HashSet<FesaDocument>();

    public DependencyTree(FesaDocument document) throws FesaException
    {
        this.workspace = document.getProjectPath().getParentFile();
        process(new DependencyContainer(document), null);
    }

    /**
     * Adds the dependencies of the node's document, then the document itself and its header.
     * 
     * @param header the header the document was reached by, null for the tree's document
     */
    private void process(DependencyContainer node, DesignClassHeader header) throws FesaException
    {
        reached.add(node.fesaDocument);
        for (DesignClassHeader dependencyHeader : node.getDependencies())
        {
            FesaDocument dependency = ClassProjectLocator.getLocalClass(workspace, dependencyHeader.getName(),
                    dependencyHeader.getVersion());
            if (dependency == null)
            {
                addDependency(dependencyHeader);
            }
            else if (!reached.contains(dependency))
            {
                process(new DependencyContainer(dependency), dependencyHeader);
            }
        }
        sortedProcessedDocuments.add(node.fesaDocument);
        if (header != null)
        {
            addDependency(header);
        }
    }

    private void addDependency(DesignClassHeader header)
    {
        if (!sortedDependencies.contains(header))
        {
            sortedDependencies.add(header);
        }
    }

    /**
     * @return the headers of every class the document depends on, each once
     */
    public List<DesignClassHeader> getSortedDependenciesAsList()
    {
        return sortedDependencies;
    }

    /**
     * @return the workspace documents of the dependencies, each once, then the document itself
     */
    public List<FesaDocument> getSortedProcessedDocuments()
    {
        return sortedProcessedDocuments;
    }
}
