package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClass.ScalarType;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Properties carry no unsigned integers: a value-item whose type is unsigned is an error, its
 * signed counterpart of the same size is to be used instead.
 */
public class UnsignedIntegersRule implements ValidationRule
{
    private static final ILogger LOGGER = LoggingManager.getLogger(UnsignedIntegersRule.class.getName());

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
    {
        List<FesaDocumentError> errors = new LinkedList<>();
        try
        {
            if (entity instanceof DesignClass)
            {
                DesignClass design = (DesignClass) entity;
                for (Element valueItem : design.getValueItemElements())
                {
                    // The type element is the child with a type attribute (scalar, array, ...).
                    Element typeElement = design.getSingleElement(valueItem, "*[starts-with(@type, 'uint')]");
                    if (typeElement != null)
                    {
                        String type = typeElement.getAttribute("type");
                        String message = "Value-item '" + valueItem.getAttribute("name") + "' has the unsigned type '"
                                + type + "'; use '" + getSignedType(type) + "'.";
                        errors.add(new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1,
                                XmlUtils.xPathFromNode(typeElement)));
                    }
                }
            }
        }
        catch (FesaException e)
        {
            LOGGER.error("Could not execute unsigned integers rule: " + e.getMessage());
        }
        return errors;
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity)
    {
        return false;
    }

    /**
     * @param unsignedType an unsigned integer type, e.g. "uint16_t"
     * @return the signed type of the same size, e.g. "int16_t"
     * @throws FesaException when the type is no unsigned integer type
     */
    public static String getSignedType(String unsignedType) throws FesaException
    {
        for (ScalarType type : ScalarType.values())
        {
            if (type.name().startsWith("UINT") && type.equalsValue(unsignedType))
            {
                return ScalarType.valueOf(type.name().substring(1)).toString();
            }
        }
        throw new FesaException("'" + unsignedType + "' is not an unsigned integer type");
    }
}
