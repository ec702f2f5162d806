/*
 * Keeps the service's lasting state in one object that is written whole with Java serialization.
 * At start, load reads it back, or makes a fresh model when the file is missing or unreadable. The
 * authorization methods (authorize, changeLicense, deauthorize) change the login fields together
 * and then call save. save writes a temporary file beside the model file and moves it over the old
 * one. The keys and the copy jobs are transient and live in their own files in the same folder,
 * opened on first use from the model file's path. Nearly every member is synchronized on the
 * model, so a save never runs while an authorization change is half done.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.DataKey;
import com.renrilin.crypto.StringHasher;
import com.renrilin.io.CopyJob;
import com.renrilin.queue.JobQueue;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.ComputerUniqueId;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The state of the service that outlives a restart, saved to its model file: the license and login of this
 * computer (authorized by the authority, its user authenticated, the password hash and the login key), whether the
 * login waits for the user, the app state, and the values the authority gives at login.
 */
public class ServiceModel implements Serializable, IDataKeyStorage {

    /**
     * Fixed so that saved models still match this class; changing it makes load fail on every
     * existing file and start a new model.
     */
    private static final long serialVersionUID = 7048268718869105620L;

    private static final Logger log = Logger.getLogger(ServiceModel.class.getName());

    /** The name of the keys file (CpsFolders.getSecurityKeysFile()) in the model file's folder. */
    public static final String KEYS_FILE_NAME = ".securityKeys";

    /** The name of the copy jobs' file (CpsFolders.getFileCopierFile()) in the model file's folder. */
    public static final String COPY_JOBS_FILE_NAME = "fileCopier.jobs";

    /**
     * Transient, so it is not in the saved form: load sets it on the model it reads, and every
     * file opened on first use is found from it.
     */
    private transient File file;

    /**
     * Final and never null: a new model builds it, and a model that was read gets the saved one
     * back.
     */
    private final AppState appState = new AppState();
    /**
     * Null until authorize or changeLicense sets it, or getLicense fills it with an empty
     * CPLicense; deauthorize sets it back to null.
     */
    private ILicense license;
    private boolean authorized;
    private boolean authenticated;
    private boolean localLicense;
    /**
     * The hash the authority gives, checked by isPasswordMatch; log prints only whether it is set.
     */
    private String password;
    private DataKey loginKey;
    private boolean loginDeferred;
    private String adFeedUrl;
    private String twitterConsumerKey;
    private String twitterConsumerSecret;
    private String senderEmail;
    private AlertModel alerts;
    private RestoreJobQueue restoreQueue;
    private ReplaceDeviceModel replaceDeviceModel;
    private String migrationCoreConfigFilePath;
    private List<String> migrationCustomConfigFilesPaths;
    /**
     * Null when nothing is kept: addCPCAlert creates the list and takeCPCAlerts hands it off and
     * sets the field back to null.
     */
    private List<IAlert> cpcAlerts;
    private List<com.ixlatra.common.AuthorityLocation> fallbacks;
    private java.util.Set<String> upgradeFlags;
    /**
     * Not in the model file: getKeys reads them from KEYS_FILE_NAME on first use, and saveKeys
     * writes them apart from the model.
     */
    private transient ServiceKeys keys;
    /**
     * Not in the model file: getCopyQueue builds it on first use from COPY_JOBS_FILE_NAME in the
     * model's folder.
     */
    private transient JobQueue<CopyJob> copyQueue;
    private SocialNetworkModel social;
    private com.ixlatra.common.AuthorizeRules authRules;

    /**
     * Private, so a model is only made through load, which always sets file.
     */
    private ServiceModel(File file) {
        this.file = file;
    }

    /**
     * The model saved in the file, or a new one when there is none or it cannot be read.
     */
    public static ServiceModel load(File file) {
        if (file.exists()) {
            // Any failure while reading is caught below, including a changed class, a truncated
            // file or an object of another type in the cast. The service then gets a new model,
            // and the old file stays until the next save replaces it.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                ServiceModel model = (ServiceModel) in.readObject();
                // The file field is transient, so the read object has it as null until it is set
                // here.
                model.file = file;
                return model;
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to read the model from " + file + ", starting a new one. " + e, e);
            }
        }
        return new ServiceModel(file);
    }

    /**
     * Writes the model to a new file that then replaces the model file, so a failed save leaves the last one.
     */
    public synchronized void save() {
        // The temporary file is the model path with ".tmp" added, e.g. service.model becomes
        // service.model.tmp in the same folder.
        File tmp = new File(this.file.getPath() + ".tmp");
        try {
            // Creates the model's folder when needed; the result of mkdirs is not checked, and a
            // folder that cannot be made shows up as an IOException when the temporary file is
            // opened.
            File dir = this.file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
                // Writes the whole object graph except the transient file, keys and copy queue.
                out.writeObject(this);
            }
            // Until this move the previous model file is untouched; REPLACE_EXISTING lets the move
            // overwrite it.
            Files.move(tmp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to save the model to " + this.file + ", " + e, e);
            // Removes a partial temporary file, so the model file keeps the last complete save.
            tmp.delete();
        }
    }

    /**
     * Forgets the authorization: the computer is no longer authorized and its user no longer authenticated (the
     * password hash, the login key and the licence go), then saves; the next login asks the authority again.
     */
    public synchronized void deauthorize() {
        // Leaves localLicense and loginDeferred as they are; with authenticated false,
        // isReauthorize returns false whatever localLicense holds.
        this.authorized = false;
        this.authenticated = false;
        this.password = null;
        this.loginKey = null;
        this.license = null;
        save();
    }

    /**
     * The authority authorized this computer (a login, register or re-authorization): its user is authenticated, the
     * licence is the one it gave (not a local one), the login key is kept for re-authorizations and a password given
     * (the authority's hash) replaces the kept one; the time goes to the app state. Saved.
     */
    public synchronized void authorize(ILicense license, DataKey loginKey, String password) {
        // Example: after authorize(l, k, null) the kept password hash stays, and isReauthorize()
        // returns true because authenticated is true and localLicense is false.
        this.authorized = true;
        this.authenticated = true;
        this.localLicense = false;
        this.license = license;
        this.loginKey = loginKey;
        if (password != null) {
            this.password = password;
        }
        this.appState.setLastAuthorizedTime(System.currentTimeMillis());
        save();
    }

    /** The license the authority gave; a password given with it (the authority's hash) replaces the kept one. */
    public synchronized void changeLicense(ILicense license, String password, boolean localLicense) {
        // Leaves authorized, authenticated and the login key as they are. A localLicense of true
        // makes isReauthorize false until the next authorize clears it.
        this.license = license;
        this.localLicense = localLicense;
        if (password != null) {
            this.password = password;
        }
        save();
    }

    /** The authorization rules the authority sent (Authorizer), kept with the model. */
    public synchronized void setAuthRules(com.ixlatra.common.AuthorizeRules authRules) {
        // Unlike the authorization methods, this does not save; the rules reach the file only with
        // the next save.
        this.authRules = authRules;
    }

    /**
     * Not synchronized: the field is final and set once, so the same AppState is always returned.
     */
    public AppState getAppState() {
        return this.appState;
    }

    public synchronized AlertModel getAlerts() {
        // Null for a new model, and for any read model that was saved while the field was null; it
        // is made on first use.
        if (alerts == null) {
            alerts = new AlertModel();
        }
        return alerts;
    }

    /**
     * Keeps an alert the authority could not take, to send it later (CPCAlertCheck).
     */
    public synchronized void addCPCAlert(IAlert alert) {
        if (cpcAlerts == null) {
            cpcAlerts = new ArrayList<IAlert>();
        }
        cpcAlerts.add(alert);
    }

    public synchronized boolean isCPCAlerts() {
        return cpcAlerts != null && !cpcAlerts.isEmpty();
    }

    /**
     * The alerts kept for the authority, which the model then no longer keeps.
     */
    public synchronized List<IAlert> takeCPCAlerts() {
        // The caller gets the very list the model held, or a new empty one, never null. A later
        // addCPCAlert starts a new list, so the caller and the model never share one.
        final List<IAlert> alerts = cpcAlerts != null ? cpcAlerts : new ArrayList<IAlert>();
        cpcAlerts = null;
        return alerts;
    }

    /**
     * Me and my friends (users and computers); made on the service's config and identity (initSocial) at the start.
     */
    public synchronized SocialNetworkModel getSocial() {
        // Null until initSocial has run on a model that read no social model from its file.
        return social;
    }

    /**
     * Hands the social model (kept in the model file, else a new one) the service's config and identity; a new model
     * builds this computer's social network (me, my computer, the authority).
     */
    public synchronized void initSocial(ServiceConfig config, ComputerUniqueId identity) {
        // A new social model is also reset to build its default network. A social model read from
        // the file keeps its network and only gets the config and identity again.
        if (social == null) {
            social = new SocialNetworkModel(config);
            social.init(config, identity);
            social.reset();
        } else {
            social.init(config, identity);
        }
    }

    /**
     * The authority's fallback locations kept with the model.
     */
    public synchronized List<com.ixlatra.common.AuthorityLocation> getFallbacks() {
        // The list itself is handed out, so changes made by callers are part of the model and go
        // into the next save.
        if (fallbacks == null) {
            fallbacks = new ArrayList<com.ixlatra.common.AuthorityLocation>();
        }
        return fallbacks;
    }

    /**
     * Whether the model holds the upgrade flag of that name (an upgrade recorded as done).
     */
    public synchronized boolean isUpgradeFlag(String name) {
        // A null set means that no flag was ever recorded, so every name gives false.
        return upgradeFlags != null && upgradeFlags.contains(name);
    }

    /**
     * The replacement of another device by this one.
     */
    public synchronized ReplaceDeviceModel getReplaceDeviceModel() {
        if (replaceDeviceModel == null) {
            replaceDeviceModel = new ReplaceDeviceModel();
        }
        return replaceDeviceModel;
    }

    /**
     * The USMT config file (the core /i: file) of the Windows user-settings migration; null for USMT's own rules.
     */
    public synchronized String getMigrationCoreConfigFilePath() {
        return migrationCoreConfigFilePath;
    }

    /**
     * The further USMT config files (/i:) of the Windows user-settings migration.
     */
    public synchronized List<String> getMigrationCustomConfigFilesPaths() {
        // Always a new list, so callers cannot change the kept one; a null field gives an empty
        // list.
        return migrationCustomConfigFilesPaths == null ? new ArrayList<String>() : new ArrayList<String>(migrationCustomConfigFilesPaths);
    }

    public synchronized RestoreJobQueue getRestoreQueue() {
        if (restoreQueue == null) {
            restoreQueue = new RestoreJobQueue();
        }
        return restoreQueue;
    }

    /**
     * The copy jobs (manifest moves) the file copier runs, read from their own file the first time.
     */
    public synchronized JobQueue<CopyJob> getCopyQueue() {
        if (copyQueue == null) {
            // The queue gets the path of COPY_JOBS_FILE_NAME in the model file's folder; like
            // getKeys, this needs file to be set, which load always does.
            copyQueue = new JobQueue<CopyJob>(new File(this.file.getAbsoluteFile().getParentFile(), COPY_JOBS_FILE_NAME));
        }
        return copyQueue;
    }

    /**
     * The backup keys, read from their own file (beside the model file) the first time.
     */
    public synchronized ServiceKeys getKeys() {
        if (keys == null) {
            File dir = this.file.getAbsoluteFile().getParentFile();
            keys = ServiceKeys.load(new File(dir, KEYS_FILE_NAME));
        }
        return keys;
    }

    /**
     * Not synchronized itself; the synchronized getKeys opens the keys on first use before they
     * are saved.
     */
    public void saveKeys() {
        getKeys().save();
    }

    /** The licence the authority gave; an empty one (no permissions) until it gives one. */
    public synchronized ILicense getLicense() {
        // Stores the empty license in the field, so the next save writes it too and later calls
        // return the same object.
        if (this.license == null) {
            this.license = new CPLicense();
        }
        return this.license;
    }

    /**
     * True while the authority has authorized this computer.
     */
    public synchronized boolean isAuthorized() {
        return this.authorized;
    }

    /**
     * True while the user of this computer is known by a login (the password and login key are kept).
     */
    public synchronized boolean isAuthenticated() {
        return this.authenticated;
    }

    /**
     * True while this computer runs on a license made locally rather than given by the authority.
     */
    public synchronized boolean isLocalLicense() {
        return this.localLicense;
    }

    /**
     * True when the authority is to be asked again: the user is authenticated and the license is not a local one.
     */
    public synchronized boolean isReauthorize() {
        // Example: authenticated true with localLicense false gives true; after changeLicense(l,
        // null, true) it gives false.
        return this.authenticated && !this.localLicense;
    }

    /**
     * The hash of the user's password.
     */
    public synchronized String getPassword() {
        return this.password;
    }

    public synchronized boolean isPasswordMatch(String password) {
        // A model with no kept hash never matches; otherwise StringHasher checks the given
        // password against the kept hash.
        return this.password != null && StringHasher.checkPassword(password, this.password);
    }

    public synchronized DataKey getLoginKey() {
        return this.loginKey;
    }

    /**
     * True while this computer is registered without the user having logged in yet.
     */
    public synchronized boolean isLoginDeferred() {
        return this.loginDeferred;
    }

    public synchronized void setLoginDeferred(boolean loginDeferred) {
        this.loginDeferred = loginDeferred;
    }

    public synchronized void setAdFeedUrl(String adFeedUrl) {
        this.adFeedUrl = adFeedUrl;
    }

    public synchronized void setTwitterConsumer(String key, String secret) {
        this.twitterConsumerKey = key;
        this.twitterConsumerSecret = secret;
    }

    public synchronized void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    /**
     * The password, the login key and the consumer secret are printed only as "****" or null, so
     * the log shows whether they are set without their values.
     */
    public synchronized void log() {
        log.config("ServiceModel.file=" + this.file);
        log.config("ServiceModel.authorized=" + this.authorized + ", authenticated=" + this.authenticated
                + ", localLicense=" + this.localLicense + ", loginDeferred=" + this.loginDeferred + ", password="
                + (this.password != null ? "****" : null) + ", loginKey=" + (this.loginKey != null ? "****" : null));
        log.config("ServiceModel.license=" + this.license);
        log.config("ServiceModel.adFeedUrl=" + this.adFeedUrl + ", senderEmail=" + this.senderEmail
                + ", twitterConsumerKey=" + this.twitterConsumerKey
                + ", twitterConsumerSecret=" + (this.twitterConsumerSecret != null ? "****" : null));
        this.appState.log();
    }
}
