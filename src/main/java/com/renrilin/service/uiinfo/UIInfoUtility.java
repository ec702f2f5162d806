package com.renrilin.service.uiinfo;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.app.LocationService;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

@Singleton
class UIInfoUtility {

    private static final Logger log = LoggerFactory.getLogger(UIInfoUtility.class);
    public static final String UI_INFO_FILENAME = ".ui_info";
    public static final String DELIMITER = ",";

    /**
     * Ordinals are column indexes into the file. Reordering the constants changes what is read,
     * but not the fixed order the writer appends in.
     */
    private enum CSV {
        PORT,
        TOKEN,
        ADDRESS,
        VALIDATE_CERTIFICATE;
    }

    private final FileUtilityService fileUtilityService;
    private final String uiInfoFilePath;

    /**
     * .ui_info file looks like:
     * <pre>
     * port,token,address,validateCertificate
     * </pre>
     */
    @Inject
    protected UIInfoUtility(FileUtilityService fileUtilityService,
                            LocationService locationService) {
        this.fileUtilityService = Objects.requireNonNull(fileUtilityService);
        Objects.requireNonNull(locationService);
        // The path is resolved once; a later change to the library path is not picked up.
        uiInfoFilePath = locationService
                .getLibraryPath()
                .resolve(UI_INFO_FILENAME)
                .toString();
    }

    /**
     * Reads the .ui_info file and returns the UI information in an UIConnectionDetails object.
     *
     * @return UIConnectionDetails with Secret token, Server Port, UI server location, and certificate validation.
     */
    protected UIConnectionDetails getUIConnectionDetails() {
        // These defaults are returned for whatever could not be parsed. Fields parsed before a
        // failure keep their values, so "4243" yields port 4243 with the default token.
        String token = "";
        Integer port = null;
        String address = "";
        boolean validateCertificate = true;
        try {
            // trim drops the trailing newline; an empty file fails in parseInt and leaves port
            // null.
            String rawcsv = fileUtilityService.readTextFile(uiInfoFilePath).trim();
            // split drops trailing empty strings, so "4243,abc,," has length 2. A value containing
            // a comma would shift every later column.
            String[] csv = rawcsv.split(DELIMITER);
            port = Integer.parseInt(csv[CSV.PORT.ordinal()]);
            token = csv[CSV.TOKEN.ordinal()];

            // address is optional
            if (csv.length > 2) {
                address = csv[CSV.ADDRESS.ordinal()];
            }
            // validateCertificate is optional
            if (csv.length > 3) {
                // parseBoolean returns false for anything other than "true", ignoring case.
                validateCertificate = Boolean.parseBoolean(csv[CSV.VALIDATE_CERTIFICATE.ordinal()]);
            }

            log.info("Loaded address={}, port={}, token, and validateCertificate={} from location={}", address, port, validateCertificate, uiInfoFilePath);
        } catch (IndexOutOfBoundsException e) {
            log.error("Missing an expected field in the .ui_info file; continuing, it will be recreated.");
        } catch (FileNotFoundException e) {
            log.error("Unable to find a file to read the token and port out of, Maybe not yet initialized?", e);
        } catch (IOException e) {
            log.error("Unable to find a file to read the token and port out of due to IO, check that the file is readable?", e);
        } catch (NumberFormatException e) {
            log.error("Port is not a number in the .ui_info file; continuing, it will be recreated.", e);
        }
        return new UIConnectionDetails(port, token, address, validateCertificate);
    }

    /**
     * Generates a new token and writes out the new information to the .ui_info file.
     *
     * @param loopbackAddress - Optional current address for the serviceUI
     * @param servicePort - the port the service is using to communicate with the ui
     * @return UIConnectionDetails with entire settings of the new file written
     */
    protected UIConnectionDetails setUIConnectionDetails(Integer servicePort, String loopbackAddress, boolean validateCertificate) {
        // Every call creates a new token, which invalidates the one previously written.
        String newToken = UUID.randomUUID().toString();
        return setUIConnectionDetails(servicePort, newToken, loopbackAddress, validateCertificate);
    }

    /**
     * Write out the UI information to the .ui_info file with a passed in UUID token.
     * @param port server port required to talk to this service
     * @param token A random UUID which will be the new ui_info file's token
     * @param address the new address, usually the service loopback address
     * @param validateCertificate the new validateCertificate
     */
    UIConnectionDetails setUIConnectionDetails(Integer port, String token, String address, boolean validateCertificate) {
        try {
            File uiInfoFile = fileUtilityService.newFile(uiInfoFilePath);
            // Root installs make the file readable by all users; other installs give read access
            // only to the owner.
            boolean restrictToUser = !SystemProperties.isRootInstall(); // non-root installs restrict read access to the owner
            // Permissions are set only when the file is created; an existing file keeps its
            // current permissions.
            if (!uiInfoFile.exists()) {
                if (!uiInfoFile.getParentFile().exists()) {
                    if (!uiInfoFile.getParentFile().mkdirs()) {
                        throw new IOException("Unable to create parent folders for .ui_info file. folder=" + uiInfoFile.getParent());
                    }
                }
                if (!uiInfoFile.createNewFile()) {
                    throw new IOException("Unable to create .ui_info file. file=" + uiInfoFile);
                }
                uiInfoFile.setWritable(true, true);
                uiInfoFile.setReadable(true, restrictToUser);
            }
            StringBuilder builder = new StringBuilder();
            builder.append(port);
            builder.append(DELIMITER);
            builder.append(token);
            builder.append(DELIMITER);
            builder.append(address);
            builder.append(DELIMITER);
            builder.append(validateCertificate);
            byte[] bytesToWrite = Utf8.getBytes(builder.toString());
            String location = uiInfoFilePath;
            fileUtilityService.writeBytesParanoid(location, bytesToWrite);
            log.info("Wrote address={}, port={}, token, and validateCertificate={} to location={}", address, port, validateCertificate, location);
        } catch (IOException e) {
            // without a usable .ui_info the UI cannot talk to the service; log and return the details anyway
            log.error("Unable to find a file to read the address, token, and port out of due to IO, check that the file is readable?", e);
        }
        return new UIConnectionDetails(port, token, address, validateCertificate);
    }

    /**
     *
     * @param servicePort Current serverPort value from configs
     * @param loopbackAddress Current loopback address value
     *
     * @return true if the ui_info file exists and its port and address match the given values; false otherwise.
     */
    protected boolean hasUIConnectionDetails(Integer servicePort, String loopbackAddress) {
        File uiInfo = fileUtilityService.newFile(uiInfoFilePath);
        // A missing file or a directory at this path counts as no details, so the caller writes a
        // fresh file.
        if (uiInfo.isFile()) {
            UIConnectionDetails result = getUIConnectionDetails();

            // Token and validateCertificate are not compared, so an unchanged port and address
            // keep the existing token across restarts.
            return Objects.equals(result.getPort(), servicePort) && Objects.equals(result.getAddress(), loopbackAddress);
        }
        return false;
    }

    /**
     * Writes out the user's certificate validation preferences to the .ui_info file.
     * @param validateCertificate based on boolean value of the certificate validation setting.
     */
    protected void updateCertificateValidation(final boolean validateCertificate) {
        UIConnectionDetails uiConnectionDetails = getUIConnectionDetails();
        // An unreadable file reads as true, so asking for true then writes nothing.
        if (uiConnectionDetails.getValidateCertificate() == validateCertificate) {
            return;
        }

        // Reuses the stored token so connected UIs keep working after the flag changes.
        setUIConnectionDetails(uiConnectionDetails.getPort(), uiConnectionDetails.getToken(), uiConnectionDetails.getAddress(), validateCertificate);
    }
}
