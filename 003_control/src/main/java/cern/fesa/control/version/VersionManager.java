/*
 * Finds the installed framework, codegen-core-standalone and codegen-standalone versions by
 * scanning the directories a ResourceLocator supplies, and returns them newest first. For
 * framework versions, each version directory is checked for marker files: an unreleased flag, a
 * minimum plugin version and a warning text. The CredentialProvider's admin answer decides whether
 * unreleased versions are listed at all. When CPU checking is on, each version is also tagged with
 * the CPUs whose framework location holds a directory of the same name. Nothing is cached, so
 * every lookup scans the file system again.
 */
package cern.fesa.control.version;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.model.version.VersionRange;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class VersionManager
{
   private static final ILogger LOGGER = LoggingManager.getLogger(VersionManager.class.getName());

   private static final String HIDE_FWK_FILE = ".unreleased";
   private static final String MIN_PLUGIN_VERSION_FILE = ".plugin_version_min";
   private static final String WARNING_MESSAGE_FILE = ".warning";
   public static final String PLUGIN_NEEDS_UPDATE = "plugin needs update";

   /**
    * Both collaborators are injected through setters and used without null checks, so they must be
    * set before any lookup is called.
    */
   private CredentialProvider credentialProvider;
   private ResourceLocator resourceLocator;
   /**
    * Stays null until setEnabledId has been called.
    */
   private VersionRange enabledIdVersionRange;
   /**
    * When true, getAvailableFesaVersions also asks the BuildManager service for its CPU list and
    * marks compatible CPUs on each version.
    */
   private boolean checkCpuCompatibility;

   public boolean isCheckCpuCompatibility()
   {
      return checkCpuCompatibility;
   }

   public void setCheckCpuCompatibility(boolean checkCpuCompatibility)
   {
      this.checkCpuCompatibility = checkCpuCompatibility;
   }

   public void setCredentialProvider(CredentialProvider credentialProvider)
   {
      this.credentialProvider = credentialProvider;
   }

   public void setResourceLocator(ResourceLocator resourceLocator)
   {
      this.resourceLocator = resourceLocator;
   }

   public void setEnabledId(String idSequence)
   {
      // Each comma-separated token is parsed on its own. A token that fails to parse is logged,
      // and the remaining tokens are still processed.
      String[] ids = idSequence.split(",");
      Version[] versions = new Version[ids.length];
      for (int i = 0; i < ids.length; i++)
      {
         try
         {
            versions[i] = new Version(ids[i]);
         } catch (FesaException e)
         {
            LOGGER.error("Failed to create version {}. check your spring property value", ids[i]);
         }
      }
      enabledIdVersionRange = new VersionRange(versions);
   }

   /**
    * Returns the first qualifying entry in the set's iteration order. For the reverse-ordered sets
    * built in this class, that is the newest version. Dev versions are skipped unless includeDev
    * is true, and null is returned when nothing qualifies, including for an empty set.
    */
   private Version getLatestVersion(SortedSet<Version> versions, boolean includeDev)
   {
      for (Version version : versions)
      {
         if (version.isDev() && !includeDev)
            continue;

         return version;
      }
      return null;
   }

   /**
    * Get all available Fesa versions.
    * 
    * @return a sorted set of all available Fesa versions, newest first
    */
   public SortedSet<FwkVersion> getAvailableFesaVersions()
   {
      // The reverse comparator makes iteration newest first. TreeSet ignores an add that compares
      // equal to an existing entry, so a version found under several framework locations is kept
      // from the earliest location scanned.
      SortedSet<FwkVersion> availableVersions = new TreeSet<FwkVersion>(Collections.reverseOrder());

      boolean isAdmin = false;
      try
      {
         // If the admin check fails, isAdmin stays false, so unreleased versions are left out as
         // they would be for a normal user.
         isAdmin = credentialProvider.isAdmin();
      } catch (FesaException e)
      {
         LOGGER.error("Could not determine if user is admin");
      }

      List<File> frameworkLocations = resourceLocator.getAllFrameworkLocations();
      for (int i = 0; i < frameworkLocations.size(); i++)
      {
         File framework = frameworkLocations.get(i);
         Set<File> versions = FileUtils.listDirectories(framework);
         for (File versionDirectory : versions)
         {
            String directoryName = versionDirectory.getName();
            // TODO check for a fesa compatible version recipe instead of '.' (dots) to avoid inconsistencies
            if (directoryName.contains("."))
            {
               try
               {
                  boolean isUnreleased = new File(versionDirectory, HIDE_FWK_FILE).exists();
                  Version minPluginVersion = new Version(0, 0, 0);

                  // Only the first framework location is marked local, and only when the locator
                  // reports a local base resources location.
                  boolean local = resourceLocator.hasLocalBaseResourcesLocation() && i == 0;
                  // Hidden can only be true for admins, because non-admins never get unreleased
                  // versions past the check below.
                  boolean hidden = (isAdmin && isUnreleased);
                  // create warning message if file exists
                  File warningMessageFile = new File(versionDirectory, WARNING_MESSAGE_FILE);
                  // Stays null when the warning file is missing or cannot be read; either way the
                  // version is still listed.
                  String warningMessage = null;
                  if (warningMessageFile.exists())
                  {
                     try
                     {
                        warningMessage = FileUtils.readFile(warningMessageFile);
                     } catch (IOException e)
                     {
                        LOGGER.error("Could not read file {}", warningMessageFile.getName());
                     }
                  }

                  // Unreleased versions are dropped entirely for non-admins.
                  if (isUnreleased && !isAdmin)
                  {
                     continue;
                  }

                  File minVersionFile = new File(versionDirectory, MIN_PLUGIN_VERSION_FILE);
                  if (minVersionFile.exists())
                  {
                     try
                     {
                        // The whole file content is parsed as a version. If reading or parsing
                        // fails, the 0.0.0 default is kept and the version is still added.
                        minPluginVersion = new Version(FileUtils.readFile(minVersionFile));
                     } catch (IOException e)
                     {
                        LOGGER.error("Could not read file {}", minVersionFile.getName());
                     } catch (FesaException e)
                     {
                        LOGGER.error("Could not get version from file");
                     }
                  }
                  availableVersions.add(new FwkVersion(versionDirectory.getName(), minPluginVersion, local, hidden, warningMessage));
               } catch (FesaException e)
               {
                  LOGGER.error("Could not create framework version {}", versionDirectory.getName());
                  continue;
               }
            }
            else
            {
               LOGGER.debug("Not a FESA version: " + versionDirectory.getAbsolutePath());
               continue;
            }
         }
      }

      if (checkCpuCompatibility)
      {
         BuildManager buildManager = ServiceLocator.getService(BuildManager.class);
         String[] cpus = buildManager.getCpuList();
         for (String cpu : cpus)
         {
            try
            {
               File cpuFrameworkDirectory = resourceLocator.getCpuFrameworkLocation(cpu);
               // Compatibility is decided by exact string equality between a directory name under
               // the CPU's framework location and FwkVersion.toString(). For example, if a CPU has
               // a directory "7.3.0" and a version prints as "7.3.0", that CPU is added to that
               // version.
               Set<String> cpuVersions = getCpuVersionsAsString(cpuFrameworkDirectory);

               for (FwkVersion version : availableVersions)
               {
                  if (cpuVersions.contains(version.toString()))
                  {
                     version.addCompatibleCpu(cpu);
                  }
               }
            } catch (FesaException e)
            {
               // A failure for one CPU skips only that CPU; the versions already tagged keep their
               // other CPUs.
               LOGGER.error("Could not check compatibility for CPU {}", cpu);
            }
         }
      }

      return availableVersions;
   }

   /**
    * Returns raw directory names without parsing, so they can be compared as strings with the
    * versions' string forms.
    */
   private Set<String> getCpuVersionsAsString(File cpuFrameworkDirectory)
   {
      Set<String> cpuVersionsAsString = new HashSet<String>();
      Set<File> cpuVersions = FileUtils.listDirectories(cpuFrameworkDirectory);
      for (File file : cpuVersions)
      {
         cpuVersionsAsString.add(file.getName());
      }
      return cpuVersionsAsString;
   }

   /**
    * Get the latest non-dev Fesa version.
    * 
    * @return the latest non-dev Fesa version, or null if there is none
    */
   public FwkVersion getLatestFesaVersion()
   {
      // Triggers a full rescan. For admins, the set includes unreleased versions, so the result
      // can be an unreleased, non-dev version.
      SortedSet<FwkVersion> availableVersions = getAvailableFesaVersions();
      for (FwkVersion version : availableVersions)
      {
         if (!version.isDev())
            return version;
      }

      return null;
   }

   private SortedSet<Version> getAllVersionsFromLocations(List<File> locations)
   {
      // Uses the same newest-first ordering and duplicate rule as the framework scan. Unlike that
      // scan, there is no dot filter and no marker-file handling. Names that cannot be parsed as
      // versions are logged and skipped.
      SortedSet<Version> availableVersions = new TreeSet<Version>(Collections.reverseOrder());
      for (int i = 0; i < locations.size(); i++)
      {
         File directory = locations.get(i);
         Set<File> versions = FileUtils.listDirectories(directory);
         for (File versionDirectory : versions)
         {
            try
            {
               availableVersions.add(new Version(versionDirectory.getName()));
            } catch (FesaException e)
            {
               LOGGER.error("Could not create version {} from directory {}", versionDirectory.getName(), directory);
            }
         }
      }
      return availableVersions;
   }

   public FwkVersion getFwkVersionFromVersion(Version version)
   {
      // Each call rescans every framework location. The first match in newest-first order is
      // returned, or null if none matches.
      for (FwkVersion fwkVersion : getAvailableFesaVersions())
      {
         if (version.equals(fwkVersion))
         {
            return fwkVersion;
         }
      }
      return null;
   }

   public SortedSet<Version> getAvailableCodegenCoreStandaloneVersions()
   {
      return getAllVersionsFromLocations(resourceLocator.getAllCodegenCoreStandaloneLocations());
   }

   public SortedSet<Version> getAvailableCodegenStandaloneVersions()
   {
      return getAllVersionsFromLocations(resourceLocator.getAllCodegenStandaloneLocations());
   }

   /**
    * If the newest entry is a dev version and an older one is not, passing false returns the older
    * one; passing true returns the dev version.
    */
   public Version getLatestCodegenCoreStandaloneVersion(boolean includeDev)
   {
      SortedSet<Version> availableVersions = getAvailableCodegenCoreStandaloneVersions();
      return getLatestVersion(availableVersions, includeDev);
   }

   public Version getLatestCodegenStandaloneVersion(boolean includeDev)
   {
      SortedSet<Version> availableVersions = getAvailableCodegenStandaloneVersions();
      return getLatestVersion(availableVersions, includeDev);
   }

   public VersionRange getEnabledIdVersionRange()
   {
      // Returns null if setEnabledId has not been called.
      return enabledIdVersionRange;
   }
}
