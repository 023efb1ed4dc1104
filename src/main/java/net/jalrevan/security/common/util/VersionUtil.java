/*
 * Reads build metadata from the JAR manifest of the archive that loaded a given class and returns
 * it as a VersionInfo. The archive location comes from the class's code source, is wrapped in a
 * jar: URL that points at META-INF/MANIFEST.MF, and that manifest's main attributes are copied
 * into the holder's fields. When the URL cannot be built or read, a VersionInfo carrying only an
 * error text in archiveName is returned instead of an exception. main prints this information for
 * the archive holding VersionUtil itself.
 */
package net.jalrevan.security.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class VersionUtil {

    /**
     * Mutable holder for manifest values; any field never set stays null, and on the error path
     * only archiveName is filled.
     */
    public static class VersionInfo {

        private String archiveName;
        private String buildFrom;
        private String buildJdk;
        private String buildNumber;
        private String builtBy;
        private String groupId;
        private String name;
        private String version;

        public String getArchiveName() {
            return archiveName;
        }

        public String getBuildFrom() {
            return buildFrom;
        }

        public String getBuildJdk() {
            return buildJdk;
        }

        public String getBuildNumber() {
            return buildNumber;
        }

        public String getBuiltBy() {
            return builtBy;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public void setArchiveName(String archiveName) {
            this.archiveName = archiveName;
        }

        public void setBuildFrom(String buildFrom) {
            this.buildFrom = buildFrom;
        }

        public void setBuildJdk(String buildJdk) {
            this.buildJdk = buildJdk;
        }

        public void setBuildNumber(String buildNumber) {
            this.buildNumber = buildNumber;
        }

        public void setBuiltBy(String builtBy) {
            this.builtBy = builtBy;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        @Override
        public String toString() {
            // StringBuffer.append turns null fields into the text "null", so an attribute missing
            // from the manifest prints as, for example, " - Build-Jdk: null".
            StringBuffer result = new StringBuffer();
            result.append("Archive: ").append(this.archiveName).append('\n');
            result.append(" - Build-Number: ").append(this.buildNumber).append('\n');
            result.append(" - Build-From: ").append(this.buildFrom).append('\n');
            result.append(" - Build-Jdk: ").append(this.buildJdk).append('\n');
            result.append(" - Built-By: ").append(this.builtBy).append('\n');
            result.append(" - Maven-GroupId: ").append(this.groupId).append('\n');
            result.append(" - Maven-Name: ").append(this.name).append('\n');
            result.append(" - Maven-Version: ").append(this.version);
            return result.toString();
        }
    }

    public static void main(String[] args) {
        // Reports on whatever archive VersionUtil itself was loaded from.
        System.out.println(getVersionInfo(VersionUtil.class));
    }

    public static VersionInfo getVersionInfo(Class clazz) {
        Manifest manifest = null;
        // The code source location becomes the archive name as written, e.g.
        // file:/opt/app/lib/x.jar.
        String archiveName = clazz.getProtectionDomain().getCodeSource().getLocation().toString();

        try {
            // With that example location the URL is
            // jar:file:/opt/app/lib/x.jar!/META-INF/MANIFEST.MF.
            URL manifestUrl = new URL("jar:" + archiveName + "!/META-INF/MANIFEST.MF");
            InputStream manifestStream = manifestUrl.openStream();
            try {
                manifest = new Manifest(manifestStream);
            } finally {
                // Closing in finally releases the stream even when Manifest parsing throws; that
                // IOException still reaches the catch below.
                manifestStream.close();
            }
        } catch (MalformedURLException e) {
            // Both catch blocks build the same fallback, so a malformed URL and a read failure
            // look the same to the caller.
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.setArchiveName("Error occured retrieving information for class: '" + clazz + "'");
            return versionInfo;
        } catch (IOException e) {
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.setArchiveName("Error occured retrieving information for class: '" + clazz + "'");
            return versionInfo;
        }

        // Manifest is non-null here because every failure above has already returned; getValue
        // yields null for an attribute that is absent.
        Attributes attributes = manifest.getMainAttributes();

        VersionInfo versionInfo = new VersionInfo();
        versionInfo.setArchiveName(archiveName);
        versionInfo.setBuildFrom(attributes.getValue("Build-From"));
        versionInfo.setBuildNumber(attributes.getValue("Build-Number"));
        versionInfo.setBuiltBy(attributes.getValue("Built-By"));
        versionInfo.setBuildJdk(attributes.getValue("Build-Jdk"));
        // The Implementation-* attributes fill the name, groupId and version fields, in the order
        // Title, Vendor-Id, Version.
        versionInfo.setName(attributes.getValue("Implementation-Title"));
        versionInfo.setGroupId(attributes.getValue("Implementation-Vendor-Id"));
        versionInfo.setVersion(attributes.getValue("Implementation-Version"));

        return versionInfo;
    }

    public static VersionInfo getVersionInfo(Object object) {
        // Uses the runtime class, so a subclass instance reports the archive its own class came
        // from.
        return getVersionInfo(object.getClass());
    }
}
