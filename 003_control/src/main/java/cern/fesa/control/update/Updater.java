/*
 * Moves a project document from its recorded FESA version to a requested one, and can also rewrite
 * the product versions of the entity and of the class headers it refers to. Migrators are kept
 * sorted by their parsed version. update cleans the project, fixes the document with DocumentFixer
 * and runs the migrators lying between the old and new versions: ascending when going up,
 * descending with the reverse flag when going down. It then reloads the document and writes it
 * only if something changed. A failed migration writes the entity read before migrating back to
 * the document and rethrows.
 */
package cern.fesa.control.update;

import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Project Updater to a specific fesa version
 */
public class Updater
{
    private static final ILogger LOGGER = LoggingManager.getLogger(Updater.class.getName());
    private final String MAKE_CLEAN = "make clean";
    /**
     * Sorted by Version so that subMap can select the migrators between two versions. Each version
     * holds one migrator; a later one with the same version replaces the earlier one.
     */
    private NavigableMap<Version, Migrator> migrators;

    private DocumentFixer documentFixer;

    public Updater()
    {
        migrators = new TreeMap<Version, Migrator>();
    }

    public void setMigrators(Set<Migrator> migratorSet)
    {
        for (Migrator migrator : migratorSet)
        {
            try {
                // A migrator whose version string does not parse is left out of the map, and the
                // loop goes on with the rest.
                migrators.put(new Version(migrator.getFesaVersion()), migrator);
            } catch (FesaException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetched from ServiceLocator on first use and reused afterwards. It is synchronized so that
     * concurrent first calls assign the field only once.
     */
    protected synchronized DocumentFixer getDocumentFixer()
    {
        if (documentFixer == null)
        {
            documentFixer = ServiceLocator.getService(DocumentFixer.class);
        }
        return documentFixer;
    }

    /**
     * Updates project stored in fesaDocument to the given version
     *
     * @param fesaDocument
     * @param fesaVersion
     * @throws FesaException
     */
    public void update(final FesaDocument fesaDocument, final Version fesaVersion)
        throws FesaException
    {
        update(fesaDocument, fesaVersion, null);
    }

    /**
     * Updates project stored in fesaDocument to the given version and set the given product
     * versions
     *
     * @param fesaDocument
     * @param fesaVersion
     * @param productVersions to update
     * @throws FesaException
     */
    public void update(final FesaDocument fesaDocument, final Version fesaVersion,
        Map<String, Version> productVersions) throws FesaException
    {
        // clean the project before migrating
        try
        {
            // A failed clean only logs a warning, and the update carries on.
            ProcessUtils.launchProcess(MAKE_CLEAN, fesaDocument.getProjectPath());
        }
        catch (Exception e)
        {
            LOGGER.warn("Unable to make clean in {}", fesaDocument.getProjectPath());
        }

        FesaEntity entity = fesaDocument.read();
        Version oldFesaVersion = entity.getFesaVersion();
        boolean modified = false;
        // When the version is unchanged, no fixing or migration happens; only the product versions
        // below may change.
        if (!fesaVersion.equals(oldFesaVersion))
        {
            // first fix document
            getDocumentFixer().fix(fesaDocument);
            try
            {
                // set properly fesa version
                if (fesaVersion.greaterThan(oldFesaVersion))
                {
                    // An upgrade takes the migrators above the old version up to and including the
                    // target, run forward in ascending order. For example, old 2.0, target 3.0 and
                    // migrators at 2.5, 3.0 and 3.5 run 2.5 and then 3.0.
                    NavigableMap<Version, Migrator> migratorsInRange = migrators.subMap(oldFesaVersion, false,
                        fesaVersion, true);
                    for (Map.Entry<Version, Migrator> entry : migratorsInRange.entrySet())
                    {
                        entry.getValue().migrate(fesaDocument, false);
                    }
                }
                else
                {
                    // A downgrade takes the migrators above the target up to and including the old
                    // version, run newest first with reverse set. For example, old 3.0 and target
                    // 2.0 run 3.0 and then 2.5.
                    NavigableMap<Version, Migrator> migratorsInRange = migrators.subMap(fesaVersion, false,
                        oldFesaVersion, true);
                    for (Map.Entry<Version, Migrator> entry : migratorsInRange.descendingMap().entrySet())
                    {
                        entry.getValue().migrate(fesaDocument, true);
                    }
                }
            }
            catch (Exception e)
            {
                // restore entity in the document
                fesaDocument.write(entity);
                throw new FesaException("Could not complete migration: " + e.getMessage(), e);
            }

            // after migration reload document
            fesaDocument.invalidateCache();
            // The scripts changed the file outside this process, so the cache is dropped and the
            // entity is read again before the new version is set on it.
            entity = fesaDocument.read();
            entity.setFesaVersion(fesaVersion);
            modified = true;
        }

        // set new product versions
        if (productVersions != null)
        {
            modified |= updateProductVersions(entity, productVersions);
        }

        if (modified)
        {
            fesaDocument.write(entity);
        }
    }

    /**
     * @param fesaDocument
     * @param productVersions
     */
    public void updateProductVersions(FesaDocument fesaDocument, Map<String, Version> productVersions)
        throws FesaException
    {
        FesaEntity entity = fesaDocument.read();
        // Writes only when the helper reports a change, so a map that matches everything leaves
        // the file untouched.
        if (updateProductVersions(entity, productVersions))
        {
            fesaDocument.write(entity);
        }
    }

    /**
     * Sets the entity's own version, and those of its headers, to the map's value for their name.
     * Names missing from the map, or already at that version, are left alone. For example, map
     * {A→1.2} with entity A at 1.1 sets 1.2 and returns true.
     */
    boolean updateProductVersions(FesaEntity entity, Map<String, Version> productVersions)
        throws FesaException
    {
        boolean modified = false;
        String name = entity.getName();
        Version version = productVersions.get(name);
        if ((version != null) && !entity.getVersion().equals(version))
        {
            entity.setVersion(version);
            modified = true;
        }

        // update headers
        List<DesignClassHeader> headers = Collections.emptyList();
        // Only design classes (their relationship headers) and deploy units (their class headers)
        // have headers checked; any other entity type only has its own version checked.
        if (entity instanceof DesignClass)
        {
            headers = ((DesignClass) entity).getRelationships();
        }
        else if (entity instanceof DeployUnit)
        {
            headers = ((DeployUnit) entity).getClasses();
        }

        for (DesignClassHeader header : headers)
        {
            name = header.getName();
            version = productVersions.get(name);
            if ((version != null) && !header.getVersion().equals(version))
            {
                header.setVersion(version);
                modified = true;
            }
        }
        return modified;
    }
}
