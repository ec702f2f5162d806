/*
 * Keeps the certificate-validation flag in the .ui_info file in step with the general setting that
 * controls it. On start it registers for settings events and then writes the setting's current
 * value. After that, each settings notification that touches this key rewrites the flag, and a
 * removed key writes the setting's default instead. Shutdown unregisters the service, so later
 * notifications are not handled.
 */
package com.renrilin.service.uiinfo;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingValue;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.setting.BooleanSetting;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.util.Objects;

@AuthScope
public class AuthorizedUIInfoService extends AbstractIdleService implements IAuthorizedService {
    /**
     * Service for managing the UI information tied to the services.
     */

    private static final Logger log = LoggerFactory.getLogger(AuthorizedUIInfoService.class);
    /**
     * The default of true is what handleSettingsEvent writes back to the file when this key is
     * removed from the general settings.
     */
    public static final BooleanSetting VALIDATE_CERTIFICATE = new BooleanSetting("device_certificate_validation_enabled", true);

    private final EventBus eventBus;
    private final UIInfoUtility uiInfoUtility;
    private final ISettingsManager settingsManager;

    @Inject
    public AuthorizedUIInfoService(final EventBus eventBus,
                                   final UIInfoUtility uiInfoUtility,
                                   final ISettingsManager settingsManager) {
        this.eventBus = Objects.requireNonNull(eventBus);
        this.uiInfoUtility = Objects.requireNonNull(uiInfoUtility);
        this.settingsManager = Objects.requireNonNull(settingsManager);
    }

    @Override
    protected void startUp() {
        // Registration comes first, so a settings change posted after this point reaches
        // handleSettingsEvent, while the write that follows records the value current at startup.
        eventBus.register(this);
        updateUiInfoFile();
        log.info("STARTED {}", this.getClass().getSimpleName());
    }

    @Override
    protected void shutDown() {
        eventBus.unregister(this);
        log.info("STOPPED {}", this.getClass().getSimpleName());
    }

    @Subscribe
    public void handleSettingsEvent(SettingsUpdateNotification event) {
        // An update is checked before a removal, so a notification that carries both for this key
        // applies only the updated value.
        SettingValue update = event.getUpdatedGeneralSettingForKey(VALIDATE_CERTIFICATE);
        if (update != null) {
            log.debug("Validate certificate setting changed to: {}", update.value);
            // The raw value is converted by the setting's own parser, and the utility skips the
            // file write when the stored flag already equals the result.
            uiInfoUtility.updateCertificateValidation(VALIDATE_CERTIFICATE.getValue(update.value));
            return;
        }

        SettingValue delete = event.getRemovedGeneralSettingForKey(VALIDATE_CERTIFICATE);
        if (delete != null) {
            log.debug("Validate certificate setting removed. Updated to default value: {}", VALIDATE_CERTIFICATE.getDefaultValue());
            uiInfoUtility.updateCertificateValidation(VALIDATE_CERTIFICATE.getDefaultValue());
            return;
        }
    }

    /**
     * Updates the .ui_info file to include the validateCertificate value.
     */
    private void updateUiInfoFile() {
        // This takes the value the settings manager holds rather than a notification payload; the
        // utility then rewrites only the flag and keeps the port, token and address it read back
        // from the file.
        Boolean validateCertificate = settingsManager.getGeneralSetting(VALIDATE_CERTIFICATE);
        uiInfoUtility.updateCertificateValidation(validateCertificate);
    }

}
