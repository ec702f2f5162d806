package com.renrilin.service.uiinfo;

import com.ixlatra.service.IServiceConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IUniversalService;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * Makes sure .ui_info points at the current UI port and loopback address at startup. Certificate
 * validation is handled by AuthorizedUIInfoService.
 */
@Singleton
public class UIInfoService extends AbstractIdleService implements IUniversalService {
    /**
     * Service for managing the UI information tied to the services.
     */

    private static final Logger log = LoggerFactory.getLogger(UIInfoService.class);
    private final UIInfoUtility uiInfoUtility;
    private final IServiceConfig serviceConfig;
    private LocalhostAddressUtil addressUtil;

    @Inject
    public UIInfoService(final UIInfoUtility uiInfoUtility,
                            final IServiceConfig serviceConfig) {
        this.uiInfoUtility = Objects.requireNonNull(uiInfoUtility);
        this.serviceConfig = Objects.requireNonNull(serviceConfig);
        // InetAddress.getByName(null) returns the loopback address without a DNS lookup.
        this.addressUtil = () -> InetAddress.getByName(null);
    }

    /**
     * Overrides the address resolver.
     */
    protected void setLoopbackAddressUtil(LocalhostAddressUtil addressUtil) {
        this.addressUtil = addressUtil;
    }

    @Override
    protected void startUp() {
        updateUiInfoFile();
        log.info("STARTED {}", this.getClass().getSimpleName());
    }

    @Override
    protected void shutDown() {
        log.info("STOPPED {}", this.getClass().getSimpleName());
    }

    /**
     * @return UIConnectionDetails read from the .ui_info file.
     */
    public UIConnectionDetails getUIConnectionDetails() {
        return uiInfoUtility.getUIConnectionDetails();
    }

    /**
     * @return the UUID token associated with this service process, such as communication to a frontend process
     */
    public String getToken() {
        // Reads the file on every call; when it is missing or incomplete this returns the reader's
        // default token.
        return uiInfoUtility.getUIConnectionDetails().getToken();
    }

    /**
     * Updates the .ui_info file with new location information.
     * @see UIInfoUtility#hasUIConnectionDetails(Integer, String)
     */
    private void updateUiInfoFile() {
        String resolvedIp = resolveUILocation();
        final Integer uiPort = serviceConfig.getConfig().serviceUI.servicePort.getValue();
        // The file is rewritten only when it is missing or its port or address differ. Each
        // rewrite creates a new token, so a UI still holding the old token can no longer connect.
        if (!uiInfoUtility.hasUIConnectionDetails(uiPort, resolvedIp)) {
            // This service has no settings access, so it writes the default;
            // AuthorizedUIInfoService later writes the configured value.
            boolean validateCertificate = AuthorizedUIInfoService.VALIDATE_CERTIFICATE.getDefaultValue();
            uiInfoUtility.setUIConnectionDetails(uiPort, resolvedIp, validateCertificate);
        }
    }

    /**
     * Resolves the UI server port location to an IP.
     * @return the current resolved IP location for the UI server port
     */
    private String resolveUILocation() {
        try {
            InetAddress resolvedAddress = addressUtil.getLocalhostAddress();
            // round-trip through a socket address to get the normalized host address
            InetSocketAddress newAddress = new InetSocketAddress(resolvedAddress.getHostAddress(), 1);
            return newAddress.getAddress().getHostAddress();
        } catch (UnknownHostException e) {
            // the odds are quite slim that localhost will be not found, it doesn't hit DNS
            throw new RuntimeException("Could not resolve localhost", e);
        }
    }

    /**
     * Functional interface for getting an InetAddress.
     */
    @FunctionalInterface
    protected interface LocalhostAddressUtil {
        InetAddress getLocalhostAddress() throws UnknownHostException;
    }
}
