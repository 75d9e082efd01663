/*
 * Queries a release database over HTTP for classes, deploy units, instances and devices. Each
 * public method builds a URL from BASE_URL, a resource segment, the name and optionally one path
 * segment per dot-separated version part, then sends it through httpGet. A result counts as found
 * only when the status is 200 and the body is longer than two characters. The is...InDB methods
 * return that test as a boolean, while the get...Data methods also parse the body with Gson into
 * an array of one of the nested data classes, or return null. BASE_URL is static and shared by
 * every call, so setBaseUrl must run before any query.
 */
package cern.fesa.control.release;

import com.google.gson.Gson;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *
 * The release data base infos class.
 */
public class LabReleaseDBInfos {
   private static final ILogger LOGGER = LoggingManager.getLogger(LabReleaseDBInfos.class.getName());
   /**
    * Prefix of every request URL; it is used as given, with no slash inserted before the resource
    * segment that follows.
    */
   private static String BASE_URL;
   /**
    * Resource segments end with a slash, so a name or a further segment can follow directly.
    */
   private static String CLASS_URL = "equipment-model/";
   private static String DU_URL = "deploy-unit/";
   private static String INSTANCE_URL = "instance-unit/";
   private static String DEVICE_URL = "device/";

   /**
    * Set from the settings by the release manager.
    */
   public static void setBaseUrl(String baseUrl) {
      BASE_URL = baseUrl;
   }

   /**
    * Result of httpGet: the body and the status code. A failed request leaves the body null and
    * the code 0.
    */
   private static class httpresponse {
      private StringBuffer response;
      private int responseCode;
      
      public httpresponse(StringBuffer response, int responseCode) {
         this.setResponse(response);
         this.setResponseCode(responseCode);
      }

      public int getResponseCode() {
         return responseCode;
      }
      public void setResponseCode(int responseCode) {
         this.responseCode = responseCode;
      }
      public StringBuffer getResponse() {
         return response;
      }
      public void setResponse(StringBuffer response) {
         this.response = response;
      }
   };
   
   /**
    * Class record from the equipment-model resource; Gson fills the private fields by matching
    * JSON member names, which is why there are getters only.
    */
   public static class fesadata {
      private String name;
      private int majorVersion;
      private int minorVersion;
      private int tinyVersion;
      private String fesaVersion;
      private int dbId;
      private String state;
      private String description;
      
      
      public String getName() {
         return name;
      }
      public int getMajorVersion() {
         return majorVersion;
      }
      public int getMinorVersion() {
         return minorVersion;
      }
      public int getTinyVersion() {
         return tinyVersion;
      }
      public String getFesaVersion() {
         return fesaVersion;
      }
      public int getDbId() {
         return dbId;
      }
      public String getState() {
         return state;
      }
      public String getDescription() {
         return description;
      }
      
   };
   
   /**
    * Deploy unit record filled by Gson from the deploy-unit resource, using the same field-name
    * matching.
    */
   public static class fesaDUdata {
      private String name;
      private String version;
      private String frameworkVersion;
      private String state;
      private String description;
      public String getName() {
         return name;
      }
      public String getVersion() {
         return version;
      }
      public String getFrameworkVersion() {
         return frameworkVersion;
      }
      public String getState() {
         return state;
      }
      public String getDescription() {
         return description;
      } 
   };
   
   /**
    * Class entry of a deploy unit, filled by Gson from the deploy unit's equipment-model list;
    * unlike fesadata it carries no database id.
    */
   public static class fesaDUClassData {
      private String name;
      private int majorVersion;
      private int minorVersion;
      private int tinyVersion;
      private String fesaVersion;
      private String state;
      private String description;
      public String getName() {
         return name;
      }
      public int getMajorVersion() {
         return majorVersion;
      }
      public int getMinorVersion() {
         return minorVersion;
      }
      public int getTinyVersion() {
         return tinyVersion;
      }
      public String getFesaVersion() {
         return fesaVersion;
      }
      public String getState() {
         return state;
      }
      public String getDescription() {
         return description;
      } 
   };
   
   /**
    * Device record filled by Gson from the device resource; the JSON members must match these
    * field names, including the lower-case classname, classversion and fecname.
    */
   public static class fesaDeviceData {
      private String deviceName;
      private String serverName;
      private String classname;
      private String classversion;
      private String fecname;
      private String accelerator;
      private String acceleratorZone;
      private String timingDomain;
      public String getDeviceName() {
         return deviceName;
      }
      public String getServerName() {
         return serverName;
      }
      public String getClassname() {
         return classname;
      }
      public String getClassversion() {
         return classversion;
      }
      public String getFecname() {
         return fecname;
      }
      public String getAccelerator() {
         return accelerator;
      }
      public String getAcceleratorZone() {
         return acceleratorZone;
      }
      public String getTimingDomain() {
         return timingDomain;
      }
   };
   
   /**
    * HTTPGetter method.
    *
    * @param url the url
    */
   private static httpresponse httpGet(String url) {
      // Starts as code 0 with a null body and is only updated after the whole body has been read,
      // so callers checking for 200 never reach a null body.
      httpresponse httpresp = new httpresponse(null, 0);
      
      /* Send 'GET' request to server */

      HttpURLConnection con = null;
      try {
         con = (HttpURLConnection) new URL(url).openConnection();
         con.setRequestMethod("GET");
         con.setRequestProperty("User-Agent", "Mozilla/5.0");
         // The status is read before the body. For an error status such as 404, getInputStream
         // throws, the catch logs it, and the caller sees code 0 instead of the real status.
         int responseCode = con.getResponseCode();
         LOGGER.info("\nSending 'GET' request to URL : " + url);
         LOGGER.info("Response Code : " + responseCode);

         String inputLine;
         StringBuffer response = new StringBuffer();
         try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
            // readLine drops line breaks, so a multi-line body arrives as one joined string.
            while ((inputLine = in.readLine()) != null) {
               response.append(inputLine);
               LOGGER.trace(inputLine);
            }
         }
         LOGGER.info("Response Code : " + responseCode);
         httpresp.setResponse(response);
         httpresp.setResponseCode(responseCode);

      } catch (Exception e) {
         LOGGER.error(e.getMessage());
      } finally {
         // Disconnect runs on both success and failure; con stays null only if the URL could not
         // be opened.
         if (con != null) {
            con.disconnect();
         }
      }
      return (httpresp);

   }
   
   public static boolean isClassInDB(String name, String version) {
      boolean isAvailable = false;
      
      String url = BASE_URL + CLASS_URL + name;
      // Each version part becomes a path segment. Name N and version "1.2.3" give BASE_URL +
      // "equipment-model/N/1/2/3/". A null or empty version queries the name alone.
      if (version != null && !version.isEmpty()) {
         url += "/";
         for (String v : version.split("\\.")) {
            url += v + "/";
         }
      }
      httpresponse response = httpGet(url);
      // A length above 2 excludes an empty JSON array: "[]" has length 2 and gives false, while
      // "[{}]" has length 4 and gives true.
      if (response.getResponseCode() == HttpURLConnection.HTTP_OK && response.getResponse().length() > 2)
         isAvailable = true;
      LOGGER.trace("Response Code : " + response.getResponseCode());

      return (isAvailable);
   }
   
   public static boolean isDUInDB(String name, String version) {
      boolean isAvailable = false;
      
      String url = BASE_URL + DU_URL + name;
      // Same URL scheme as isClassInDB under deploy-unit/: name D and version "2.0" give BASE_URL
      // + "deploy-unit/D/2/0/".
      if (version != null && !version.isEmpty()) {
         url += "/";
         for (String v : version.split("\\.")) {
            url += v + "/";
         }
      }
      httpresponse response = httpGet(url);
      if (response.getResponseCode() == HttpURLConnection.HTTP_OK && response.getResponse().length() > 2)
         isAvailable = true;
      LOGGER.trace("Response Code : " + response.getResponseCode());

      return (isAvailable);
   }
   
   public static boolean isInstanceInDB(String duName, String fecName) {
      boolean isAvailable = false;
      
      // Asks for the devices of an instance: deploy unit D and FEC F give BASE_URL +
      // "instance-unit/D/F/device/", so an instance with no devices counts as absent.
      String url = BASE_URL + INSTANCE_URL + duName + "/" + fecName + "/" + DEVICE_URL;
      httpresponse response = httpGet(url);
      if (response.getResponseCode() == HttpURLConnection.HTTP_OK && response.getResponse().length() > 2)
         isAvailable = true;
      LOGGER.trace("Response Code : " + response.getResponseCode());

      return (isAvailable);
   }
   
   public static boolean isDeviceInDB(String name) {
      boolean isAvailable = false;
      
      // Device names are appended without a trailing slash or version.
      String url = BASE_URL + DEVICE_URL + name;
      httpresponse response = httpGet(url);
      if (response.getResponseCode() == HttpURLConnection.HTTP_OK && response.getResponse().length() > 2)
         isAvailable = true;
      LOGGER.trace("Response Code : " + response.getResponseCode());

      return (isAvailable);
   }
   
   /**
    * Returns null when the class is not found or the request fails; otherwise it returns whatever
    * Gson parses from the body.
    */
   public static fesadata[] getClassData(String name, String version) {
      fesadata[] data = null;
      
      String url = BASE_URL + CLASS_URL + name;
      if (version != null && !version.isEmpty()) {
         url += "/";
         for (String v : version.split("\\.")) {
            url += v + "/";
         }
      }
      
      httpresponse response = httpGet(url);
      if (response.getResponseCode() == HttpURLConnection.HTTP_OK && response.getResponse().length() > 2) {
         LOGGER.info(response.getResponse().toString());
         Gson gson = new Gson();
         // The body must be a JSON array; a single object or malformed JSON makes Gson throw, and
         // that exception is not caught here.
         data = gson.fromJson(response.getResponse().toString(), fesadata[].class);
      }
      LOGGER.trace("Response Code : " + response.getResponseCode());

      return (data);
   }
   
   /**
    * Same lookup and parsing as getClassData against deploy-unit/, returning null when nothing is
    * found.
    */
   public static fesaDUdata[] getDUData(String name, String version) {
      fesaDUdata[] data = null;
      
      String url = BASE_URL + DU_URL + name;
      if (version != null && !version.isEmpty()) {
         url += "/";
         for (String v : version.split("\\.")) {
            url += v + "/";
         }
      }
      
      httpresponse response = httpGet(url);
      if (response.getResponseCode() == HttpURLConnection.HTTP_OK && response.getResponse().length() > 2) {
         LOGGER.trace(response.getResponse().toString());
         Gson gson = new Gson();
         data = gson.fromJson(response.getResponse().toString(), fesaDUdata[].class);
      }
      LOGGER.trace("Response Code : " + response.getResponseCode());

      return (data);
   }
   
   /**
    * The classes of a deploy unit are listed under its versioned path. For example "1.0.0" gives
    * "deploy-unit/N/1/0/0/equipment-model/". Without a version it is
    * "deploy-unit/N/equipment-model/".
    */
   public static fesaDUClassData[] getDUClassData(String name, String version) {
      fesaDUClassData[] data = null;
      
      String url = BASE_URL + DU_URL + name + "/";
      if (version != null && !version.isEmpty()) {
         for (String v : version.split("\\.")) {
            url += v + "/";
         }
      }
      url += CLASS_URL;
      
      httpresponse response = httpGet(url);
      if (response.getResponseCode() == HttpURLConnection.HTTP_OK && response.getResponse().length() > 2) {
         LOGGER.trace(response.getResponse().toString());
         Gson gson = new Gson();
         data = gson.fromJson(response.getResponse().toString(), fesaDUClassData[].class);
      }
      LOGGER.trace("Response Code : " + response.getResponseCode());

      return (data);
   }
   
   /**
    * Looks up one device name; the result is null when the device is absent or the request fails.
    */
   public static fesaDeviceData[] getDeviceData(String name) {
      fesaDeviceData[] data = null;
      
      String url = BASE_URL + DEVICE_URL + name;
      
      httpresponse response = httpGet(url);
      if (response.getResponseCode() == HttpURLConnection.HTTP_OK && response.getResponse().length() > 2) {
         LOGGER.trace(response.getResponse().toString());
         Gson gson = new Gson();
         data = gson.fromJson(response.getResponse().toString(), fesaDeviceData[].class);
      }
      LOGGER.trace("Response Code : " + response.getResponseCode());

      return (data);
   }
   
}
