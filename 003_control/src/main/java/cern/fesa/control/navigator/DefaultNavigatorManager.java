/*
 * Builds a zip archive for an external navigator program from an FEC's instance file and starts
 * that program on it. prepare writes "<fec>.zip" into the instance's folder. The archive holds a
 * server.properties entry and, for each class in the instance, a "<class>.<version>" folder with
 * the design file, any readable view files and a copy of the instance. launch requires that zip to
 * exist and runs the executable at navigatorLocation, which must be set first. getServerProperties
 * is an overridable hook that supplies the server.properties content.
 */
package cern.fesa.control.navigator;

import cern.fesa.control.finder.ClassViewsFinder;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.EnumSet;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DefaultNavigatorManager implements NavigatorManager {

    private static final ILogger LOGGER = LoggingManager.getLogger(DefaultNavigatorManager.class.getName());

    protected static final String ZIP_EXTENSION = ".zip";

    /**
     * Path of the navigator executable, used as the first element of the launch command; it stays
     * null until the setter is called.
     */
    protected String navigatorLocation;

    public void setNavigatorLocation(String navigatorLocation) {
        this.navigatorLocation = navigatorLocation;
    }

    /**
     * Only instantiation documents produce a zip. For any other document nothing is written, yet
     * the same zip path is still returned. The deploy unit is looked up in the workspace (the
     * parent of the deploy-unit project) by project name and by the version recorded in the
     * instance.
     */
    @Override
    public File prepare(FesaDocument fesaDocument) throws FesaException {
        LOGGER.debug("Preparing navigator zip file for {}", fesaDocument);

        final File fec = fesaDocument.getParentFile();
        final File zipFile = new File(fec, fec.getName() + ZIP_EXTENSION);

        if (fesaDocument.isInstantiationClass()) {
            final File deployUnitProject = fesaDocument.getProjectPath();

            final File workspace = deployUnitProject.getParentFile();

            /* We start reading the instance file */
            final InstantiationClass instance = (InstantiationClass) fesaDocument.read();

            /* Get the corresponding deploy-unit */
            final FesaDocument deployUnitDocument = DeployUnitProjectLocator.getLocalDeployUnit(workspace, deployUnitProject.getName(),
                    instance.getDeployUnitVersion());
            DeployUnit deployUnit = (DeployUnit) deployUnitDocument.read();

            // Any failure inside, including a missing design, is rethrown as "Could not prepare
            // zip file" with its cause; the stream is closed, but the partly written file stays on
            // disk.
            try (final ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zipFile))) {

                /* We put the server.properties file */
                stream.putNextEntry(new ZipEntry("server.properties"));
                final Properties serverProperties = getServerProperties(fesaDocument);
                serverProperties.store(stream, "");
                stream.closeEntry();

                // One 1 KB buffer is reused for every copy; each loop copies until read returns
                // zero or less.
                final byte[] buffer = new byte[1024];

                /* Get all the design files and write them in the correct zip entry */
                for (String className : instance.getClassNames()) {
                    // The design version comes from the deploy unit's class header, not from the
                    // instance.
                    DesignClassHeader classHeader = deployUnit.getClassHeader(className);

                    FesaDocument design = ClassProjectLocator.getClass(workspace, className, classHeader.getVersion());

                    LOGGER.debug("Using design " + design.getAbsolutePath() + " for class " + className);

                    if (design.exists()) {

                        FesaEntity entity = design.read();
                        // For a design named "MyClass" with version "2.0", the entry is
                        // "MyClass.2.0/MyClass.2.0.design".
                        String entry = entity.getName() + '.' + entity.getVersion();

                        stream.putNextEntry(new ZipEntry(entry + "/" + entry + ".design"));

                        try (FileInputStream fis = new FileInputStream(design);) {
                            int length;

                            while ((length = fis.read(buffer)) > 0) {
                                stream.write(buffer, 0, length);
                            }
                        }

                        stream.closeEntry();

                        // Add views
                        for (ClassViewsFinder.ViewType viewType : EnumSet.allOf(ClassViewsFinder.ViewType.class)) {
                            // Every ViewType value is tried; a missing or unreadable view is only
                            // logged and skipped.
                            File viewFile = ClassViewsFinder.getView(workspace, classHeader, viewType);

                            if (viewFile.exists() && viewFile.canRead()) {
                                LOGGER.debug("Adding view of type " + viewType + " using file " + viewFile);
                                stream.putNextEntry(new ZipEntry(entry + '/' + viewFile.getName()));

                                try (FileInputStream fis = new FileInputStream(viewFile)) {
                                    int length;

                                    while ((length = fis.read(buffer)) > 0) {
                                        stream.write(buffer, 0, length);
                                    }
                                }
                                stream.closeEntry();
                            } else {
                                LOGGER.debug("Not adding view of type " + viewType + " because " + viewFile + " doesn't exist or isn't readable");
                            }
                        }

                        // The instance is copied into each class folder under the FEC folder's
                        // name, for example "fec1.instance", whatever the instance file itself is
                        // called.
                        stream.putNextEntry(new ZipEntry(entry + '/' + fec.getName() + ".instance"));
                        try (FileInputStream fis = new FileInputStream(fesaDocument);) {
                            int length;

                            while ((length = fis.read(buffer)) > 0) {
                                stream.write(buffer, 0, length);
                            }
                        }
                        stream.closeEntry();
                    } else {
                        // A missing design aborts the whole preparation rather than skipping that
                        // class.
                        throw new FesaException("Could not prepare zip file for navigator. File " + design + " not found");
                    }
                }
            } catch (Exception e) {
                throw new FesaException("Could not prepare zip file for navigator", e);
            }
        }
        return zipFile;
    }

    /**
     * Checks for the same zip path that prepare writes. It then runs "<navigatorLocation> watchdir
     * <fecDir> load <zip>". Runtime.exec returns once the process starts; it neither waits for the
     * process nor reads its output.
     */
    @Override
    public void launch(final FesaDocument fesaDocument) throws FesaException {
        final File fec = fesaDocument.getParentFile();
        final File zipFile = new File(fec, fec.getName() + ZIP_EXTENSION);

        if (!zipFile.exists()) {
            throw new FesaException("Preparation for " + fesaDocument.getName() + " must be done before launching the navigator");
        }

        String[] cmd = { navigatorLocation, "watchdir", fesaDocument.getParentFile().getAbsolutePath(), "load", zipFile.getAbsolutePath() };
        LOGGER.debug("executing {}", String.join(" ", cmd));

        try {
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            throw new FesaException("Could not launch the navigator: " + e.getMessage(), e);
        }
    }

    /**
     * Default hook returns empty properties, so server.properties holds only the header comments
     * written by store.
     */
    protected Properties getServerProperties(FesaDocument fesaDocument) {
        return new Properties();
    }
}
