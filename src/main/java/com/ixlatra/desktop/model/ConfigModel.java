/*
 * Holds the single ServiceConfig that the desktop reads, refilled in place from service XML by
 * setConfig. After each load, handleConfigChanged notifies observers, matches one
 * BackupSetConfigModel to each backup set id, reusing models it already holds, hands each model
 * its set, logs, and relayouts the backup panel when it is showing. The other methods read the
 * current config: deep clones, path sets, manifest paths that fall back from computer to user to
 * the global setting, and site URLs built from text keys. The constructor registers the instance
 * that getInstance returns.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.utils.LangUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigModel extends Model {

    private static final Logger log = Logger.getLogger(ConfigModel.class.getName());

    private boolean loaded = false;
    private boolean channelPartner;
    private final ServiceConfig config = new ServiceConfig();
    /**
     * Keyed by backup set id. The model objects survive reloads, so observers attached to a set's
     * model keep receiving updates.
     */
    private final Map<Long, BackupSetConfigModel> backupSets = Collections
            .synchronizedMap(new HashMap<Long, BackupSetConfigModel>());

    private static ConfigModel self = null;

    public static ConfigModel getInstance() {
        assert (self != null) : "Unable to get ConfigModel, instance not created yet.";
        return self;
    }

    public ConfigModel() {
        // Each construction replaces the shared instance, so the most recently built ConfigModel
        // is the one getInstance returns.
        self = this;
        // Runs once with the empty config, so the set map starts out matching it and observers get
        // a first update before any XML arrives.
        handleConfigChanged();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public ServiceConfig getConfigClone() {
        // A clone taken before the first successful setConfig would copy an empty config, so it is
        // refused instead.
        if (!isLoaded()) {
            DebugRuntimeException de = new DebugRuntimeException("Unable to clone ServiceConfig. Config not yet loaded from service.");
            log.log(Level.WARNING, "" + de.getMessage(), de);
            throw de;
        }
        return getConfigClone(config);
    }

    private static ServiceConfig getConfigClone(ServiceConfig from) {
        try {
            // Serializer.copy produces an independent copy, so edits to the clone do not reach the
            // live config until they are applied elsewhere.
            ServiceConfig to = (ServiceConfig) Serializer.copy(from);
            return to;
        } catch (Exception e) {
            DebugRuntimeException de = new DebugRuntimeException("Unable to clone ServiceConfig. Serializer.copy() failed.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            throw de;
        }
    }

    public void setChannelPartner(boolean cp) {
        channelPartner = cp;
    }

    public ServiceConfig getConfig() {
        return config;
    }

    /**
     * Creates and stores a model for an unknown id, so callers always receive an object to
     * observe, even before that set exists in the config.
     */
    public BackupSetConfigModel getBackupSet(long id) {
        BackupSetConfigModel model = backupSets.get(id);
        if (model == null) {
            model = new BackupSetConfigModel();
            backupSets.put(id, model);
        }
        return model;
    }

    public void setConfig(String xml) {
        // Null or empty XML is ignored and leaves the current config and the loaded flag
        // unchanged.
        if (!LangUtils.hasValue(xml)) {
            return;
        }
        try {
            // Clears the social network entries first, so users and computers missing from the new
            // XML do not linger.
            config.socialNetwork.clear();
            config.fromXml(xml);

            loaded = true;
            handleConfigChanged();
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to convert XML to ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
        }
    }

    private void handleConfigChanged() {
        notifyUpdate();

        List<BackupSetConfig> sets = config.serviceBackup.backup.backupSets.values();
        synchronized (backupSets) {
            // Snapshots the old models and rebuilds the map, inside the lock, from the ids present
            // now. Models for deleted sets drop out, and existing ones are reused.
            Map<Long, BackupSetConfigModel> existingModels = new HashMap<Long, BackupSetConfigModel>(backupSets);
            backupSets.clear();
            for (BackupSetConfig set : sets) { // this will update for add &
                                               // modify
                BackupSetConfigModel model = existingModels.get(set.getId());
                if (model == null) {
                    model = new BackupSetConfigModel();
                }
                backupSets.put(set.getId(), model);
            }
        }

        // Models are fed outside the lock, so their observers are not called while the map is
        // locked.
        for (BackupSetConfig set : sets) { // now make sure everyone has the
                                           // config they need to propagate to
                                           // observers
            BackupSetConfigModel model = backupSets.get(set.getId());
            if (model != null) {
                model.setSet(set, true);
            } else {
                assert (false);
            }
        }

        log();

        MainWindow window = MainWindow.getInstance();
        if (window != null) {
            BackupPanel backupPanel = window.getBackupPanel();
            // A hidden panel is left alone and is assumed to lay itself out when it is shown.
            if (backupPanel.isVisible()) { // reflect set changes in the visible view
                backupPanel.layoutView();
            }
        }
    }

    public PathSetConfigItem getPathSet(long id) {
        // The id must name an existing backup set; there is no fallback for a missing one.
        return config.serviceBackup.backup.backupSets.get(id).backupPaths.pathSet;
    }

    public String getUrl(String name, Object... params) {
        final String PREFIX = "url.";
        String host = config.servicePeer.centralConfig.websiteHost.getValue();
        if (!LangUtils.hasValue(host)) {
            host = "http://www." + CPService.getAppBaseName().toLowerCase() + ".com";
        }
        // Adds the "url." key prefix only when it is missing: "help" becomes "url.help", while
        // "url.help" stays as it is.
        String urlName = LangUtils.hasValue(name) && !name.startsWith(PREFIX) ? (PREFIX + name) : name;

        String url = CPText.getString(urlName, host, params);

        // Channel partners get the key with ".proClient" appended whenever that text exists;
        // otherwise the plain URL stays.
        if (channelPartner) {
            String cpurl = CPText.getString(urlName + ".proClient", host, params);
            if (LangUtils.hasValue(cpurl)) {
                url = cpurl;
            }
        }

        return url;
    }

    public String getManifestPath(UserModel user) {
        // There must be a user config for this user id; when its manifest path is empty, the
        // global backup manifest path is used.
        UserConfig conf = getConfig().socialNetwork.userConfigs.get(Integer.valueOf(user.getUserId()));
        String manifestPath = conf.manifestPath.getValue();
        if (!LangUtils.hasValue(manifestPath)) {
            manifestPath = getConfig().serviceBackup.backup.manifestPath.getValue();
        }
        return manifestPath;
    }

    public String getManifestPath(ComputerModel computer) {
        // Looks in the computer config first, then the owning user's config if there is one, then
        // the global backup setting, stopping at the first non-empty path.
        ComputerConfig conf = getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
        String manifestPath = conf.manifestPath.getValue();
        if (!LangUtils.hasValue(manifestPath)) {
            UserConfig userConf = getConfig().socialNetwork.userConfigs.get(Integer.valueOf(computer.getUserId()));
            if (userConf != null) {
                manifestPath = userConf.manifestPath.getValue();
            }
            if (!LangUtils.hasValue(manifestPath)) {
                manifestPath = getConfig().serviceBackup.backup.manifestPath.getValue();
            }
        }
        return manifestPath;
    }

    public void log() {
        String cls = getClass().getSimpleName();
        log.config(cls + ".loaded=" + isLoaded());
        log.config(cls + ".configDateMs=" + config.configDateMs.getValue());
        if (log.isLoggable(Level.FINER)) {
            config.log();
        }
    }
}
