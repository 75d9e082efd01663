/*
 * Wraps a FESA document, keyed by its project name, and reads its entity once at construction to
 * collect the design-class headers it refers to. For a design class these are its associations and
 * compositions; for a deploy unit they are its classes. compareTo orders class documents before
 * deploy units. Among classes, it puts a class after any class it directly depends on. Equality
 * and hashing use only the key.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates project dependencies including actual FESA design classes and deploy units
 * dependencies.
 * 
 */
public class DependencyContainer implements Comparable<DependencyContainer> {
    private static final ILogger LOGGER = LoggingManager
            .getLogger(DependencyContainer.class.getName());
    public final FesaDocument fesaDocument;
    public final String key;
    /**
     * Union of associations followed by compositions; a header in both lists appears twice, which
     * dependsOn tolerates.
     */
    protected List<DesignClassHeader> dependencies = new ArrayList<>();
    protected List<DesignClassHeader> associations = new ArrayList<>();
    protected List<DesignClassHeader> compositions = new ArrayList<>();

    public DependencyContainer(FesaDocument fesaDocument) {
        this.fesaDocument = fesaDocument;
        this.key = fesaDocument.getProjectName();
        // Reading happens in the constructor, so each new container reads the document once; a
        // read failure is only logged and leaves the lists empty.
        computeDependencies();
    }

    /**
     * Fills the dependencies from the associations and compositions of the document's entity.
     */
    private void computeDependencies() {
        try {
            FesaEntity entity = fesaDocument.read();
            if (entity instanceof DesignClass) {
                final DesignClass design = (DesignClass) entity;
                associations = design.getAssociations();
                compositions = design.getCompositions();
            } else if (entity instanceof DeployUnit) {
                // Classes of a deploy unit are stored as compositions; an instantiation class
                // contributes no dependencies.
                compositions = ((DeployUnit) entity).getClasses();
            } else if (entity instanceof InstantiationClass) {
            }
            dependencies.addAll(associations);
            dependencies.addAll(compositions);
        } catch (FesaException e) {
            LOGGER.error("Could not get dependencies: {}", e.getMessage());
        }
    }

    @Override
    public int compareTo(DependencyContainer dependencyContainer) {
        // For two classes where A depends on B, A.compareTo(B) is 1 and B.compareTo(A) is -1, so a
        // sort places B first. Only direct dependencies are checked, and unrelated documents fall
        // back to key order.
        if (fesaDocument.isDeployUnit()) {
            if (dependencyContainer.fesaDocument.isDeployUnit()) {
                return key.compareTo(dependencyContainer.key);
            } else {
                return 1;
            }
        } else if (dependencyContainer.fesaDocument.isDeployUnit()) {
            return -1;
        } else if (dependsOn(dependencyContainer.key)) {
            return 1;
        } else if (dependencyContainer.dependsOn(this.key)) {
            return -1;
        } else {
            return key.compareTo(dependencyContainer.key);
        }
    }

    /**
     * Whether one of the dependencies names the given key. A header that cannot be read throws an
     * unchecked exception, as in Header.compareTo.
     */
    private boolean dependsOn(String otherKey) {
        try {
            for (DesignClassHeader header : dependencies) {
                // Header names are compared to project names, so a dependency matches only when
                // the class name equals the other document's project name.
                if (header.getName().equals(otherKey)) {
                    return true;
                }
            }
            return false;
        } catch (FesaException e) {
            // Wrapped unchecked because compareTo cannot declare FesaException.
            throw new RuntimeException(e);
        }
    }

    public List<DesignClassHeader> getDependencies() {
        return dependencies;
    }

    public List<DesignClassHeader> getAssociations() {
        return associations;
    }

    public List<DesignClassHeader> getCompositions() {
        return compositions;
    }
    
    @Override
    public int hashCode() {
        // Two containers for documents with the same project name are equal and hash alike, so
        // sets keep only one of them.
        return key.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DependencyContainer) {
            return key.equals(((DependencyContainer) obj).key);
        }
        return false;
    }
}
