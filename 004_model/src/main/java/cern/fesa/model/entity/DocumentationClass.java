package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The documentation of a class (.xmldoc file, root {@code class-documentation}), whose
 * information element is a class header.
 */
public class DocumentationClass extends FesaEntity
{
    public DocumentationClass(Document xmlDocument)
    {
        super(xmlDocument);
    }

    @Override
    protected Header newHeader(Node information)
    {
        return new DesignClassHeader(information);
    }
}
