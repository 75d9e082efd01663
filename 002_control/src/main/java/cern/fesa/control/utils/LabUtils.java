package cern.fesa.control.utils;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.w3c.dom.Node;

/**
 * Helpers of the lab control layer.
 */
public class LabUtils
{
    private static final String GLOBAL_DEVICE_PREFIX = "GD_";

    private static final String STATE_XPATH = "/*/information/state";

    /**
     * Copies the file, replacing the destination.
     */
    public static void copyFile(String sourcePath, String destPath) throws IOException
    {
        Files.copy(new File(sourcePath).toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @return "GD_&lt;deploy unit&gt;_&lt;FEC&gt;", cut to the lab's global device name length
     */
    public static String createGlobalDeviceName(InstantiationClass instance) throws FesaException
    {
        String name = GLOBAL_DEVICE_PREFIX + instance.getDeployUnitName() + "_" + instance.getFecName();
        return name.substring(0, Math.min(name.length(), LabConstants.GLOBAL_DEVICE_NAME_LENGTH));
    }

    /**
     * @return the state of the document's header (such as "Production"), empty when it has none
     */
    public static String determineFESADocumentState(FesaDocument fesaDocument) throws FesaException
    {
        FesaEntity entity = fesaDocument.read();
        Node state = entity.getSingleNode(entity.getXmlDocument().getDocumentElement(), STATE_XPATH);
        return state == null ? "" : state.getTextContent();
    }
}
