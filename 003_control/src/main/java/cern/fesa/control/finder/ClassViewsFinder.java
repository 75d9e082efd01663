package cern.fesa.control.finder;

import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Finds the views of a class that other documents include: XML files generated into
 * "generated/xml/&lt;view type&gt;-view.xml" (view type in lower case) of the class project, or
 * of the released class when no workspace project has its version.
 */
public class ClassViewsFinder
{
    /** How the including document relates to the class. */
    public enum ViewType
    {
        INHERITED, COMPOSED, ASSOCIATED, SCHEDULING
    }

    /**
     * @return the view file; it may not exist
     */
    public static File getView(File workspace, Header header, ViewType viewType) throws FesaException
    {
        File classRoot = ClassProjectLocator.getClass(workspace, header.getName(), header.getVersion()).getProjectPath();
        return new File(classRoot, "generated/xml/" + viewType.name().toLowerCase() + "-view.xml");
    }

    /**
     * @return the property names of the classes the design composes
     */
    public static SortedSet<String> getComposedClassProps(DesignClass design, File workspace) throws FesaException
    {
        return getPropertyNames(design.getCompositions(), workspace);
    }

    /**
     * @return the property names of the classes the design is associated with
     */
    public static SortedSet<String> getAssociatedClassProps(DesignClass design, File workspace) throws FesaException
    {
        return getPropertyNames(design.getAssociations(), workspace);
    }

    private static SortedSet<String> getPropertyNames(List<DesignClassHeader> headers, File workspace)
        throws FesaException
    {
        SortedSet<String> names = new TreeSet<String>();
        for (DesignClassHeader header : headers)
        {
            FesaDocument design = ClassProjectLocator.getClass(workspace, header.getName(), header.getVersion());
            names.addAll(((DesignClass) design.read()).getPropertyNames());
        }
        return names;
    }
}
