/*
 * Reads a file's discretionary access control list through Win32 and turns each access ACE into a
 * java.nio AclEntry. Each entry's principal comes from resolving its SID to a "DOMAIN\name"
 * string. Resolved names are kept in one static Guava cache keyed by the SID string and shared by
 * all instances, so repeated SIDs across many files cost one lookup per expiry period. All native
 * calls go through a Win32JnaUtility, which the second constructor lets callers supply. getAcls
 * frees the returned security descriptor once its entries have been copied into Java objects.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class CachedWindowsAclReader {

    private static final Logger log = LoggerFactory.getLogger(CachedWindowsAclReader.class);
    /**
     * Built once when the class loads, from the Config values at that moment, which is why both
     * properties require a restart. With the defaults it holds up to 1000 SIDs, and each is
     * evicted 86400 seconds (one day) after it was written, whether or not it was read since.
     */
    private static final Cache<String, String> resolvedSids = CacheBuilder.newBuilder()
        .maximumSize(Config.CACHE_SIZE.getValueAsPrimitive())
        .expireAfterWrite(Config.CACHE_EXPIRE_AFTER_WRITE.getMillis(), TimeUnit.MILLISECONDS)
        .build();

    private final Win32JnaUtility jnaUtil;

    /**
     * Property holders read by the static cache initializer above; CACHE_SIZE is a count of
     * entries and CACHE_EXPIRE_AFTER_WRITE is given in seconds but read as milliseconds.
     */
    @PropertyContainer
    public static class Config {
        @Property(name = "engine.winmetadata.aclcache.size", defaultValue = "1000", requiresRestart = true)
        @PropertyDescription("Windows ACL cache: max number of sids to cache")
        public static LongProperty CACHE_SIZE = LongProperty.create();

        @Property(name = "engine.winmetadata.aclcache.expireAfterWriteSeconds", defaultValue = "86400", requiresRestart = true)
        @PropertyDescription("Windows ACL cache: always evict sids after <?> seconds")
        public static TimeProperty CACHE_EXPIRE_AFTER_WRITE = TimeProperty.create(TimeUnit.SECONDS);
    }

    public CachedWindowsAclReader() {
        this(new Win32JnaUtility());
    }

    public CachedWindowsAclReader(Win32JnaUtility jnaUtil) {
        this.jnaUtil = jnaUtil;
    }

    /**
     * Returns an empty list, not null, when GetNamedSecurityInfo reports any nonzero status,
     * including for a missing file. The DACL pointer points inside the security descriptor, so
     * every ACE must be read before the finally block frees the descriptor.
     */
    public List<AclEntry> getAcls(File file) {

        PointerByReference ppSecurityDescriptor = new PointerByReference();
        PointerByReference ppDacl = new PointerByReference(); // access control list


        try {

            // Prefix the path with the "\\?\" namespace selector ("\\?\UNC\" for UNC paths) to escape MAX_PATH.
            String filePath;
            // Examples: "C:\data\a.txt" becomes "\\?\C:\data\a.txt", "\\server\share\a.txt"
            // becomes "\\?\UNC\server\share\a.txt", and a path that already starts with "\\?\" is
            // passed through unchanged.
            if (file.getAbsolutePath().startsWith("\\\\?\\")) {
                filePath = file.getAbsolutePath();
            } else if (file.getAbsolutePath().startsWith("\\\\")) {
                filePath = "\\\\?\\UNC\\" + file.getAbsolutePath().substring(2);
            } else {
                filePath = "\\\\?\\" + file.getAbsolutePath();
            }

            // object type 1 = SE_FILE_OBJECT, security info 4 = DACL_SECURITY_INFORMATION
            int getNamedSecurityInfoResult =
                jnaUtil.GetNamedSecurityInfo(filePath, 1, 4, null, null, ppDacl,
                    null, ppSecurityDescriptor);

            // GetNamedSecurityInfo returns a Win32 error code, where 0 is success.
            if (getNamedSecurityInfoResult != 0) {
                log.info("Unable to call GetNamedSecurityInfo.  result={}, exists={}, file={}", getNamedSecurityInfoResult, file.exists(), filePath);
                return Collections.emptyList();
            }

            WinNT.ACL acl = new WinNT.ACL(ppDacl.getValue());
            short aclCount = acl.AceCount;
            List<AclEntry> aclEntries = new ArrayList<AclEntry>(aclCount);
            // ACEs that are not ACCESS_ACEStructure instances are dropped, so the list can be
            // shorter than AceCount, which only sizes the ArrayList.
            for (WinNT.ACCESS_ACEStructure ace : java.util.Arrays.stream(acl.getACEs()).filter(WinNT.ACCESS_ACEStructure.class::isInstance).toArray(WinNT.ACCESS_ACEStructure[]::new)) {

                final WinNT.PSID psid = ace.getSID();
                final Callable<String> workCallable = () -> resolveSID(psid); //to allow exceptions
                // Keyed by the SID string, because PSID objects wrap native memory. Since
                // resolveSID falls back to that same string, SIDs that cannot be resolved are
                // cached as themselves and are not retried until they expire.
                final String cacheKey = ace.getSID().getSidString();
                String aclTrustee;
                try {
                    aclTrustee = resolvedSids.get(cacheKey, workCallable);
                } catch (ExecutionException e) {
                    log.warn("Unable to execute resolveSID as Callable", e);
                    aclTrustee = resolveSID(ace.getSID());
                }

                AclEntryType aclType = ACLMappingUtil.windowsAceTypeToJavaAclEntryType(ace.AceType);
                Set<AclEntryFlag> aclFlags = ACLMappingUtil.windowsAceFlagsToJavaAclEntryFlag(ace.AceFlags);
                Set<AclEntryPermission> aclPermissions = ACLMappingUtil.windowsAclMaskToJavaAclEntryPermissions(ace.Mask);
                ACLMappingUtil.WindowsPrincipal windowsPrincipal = new ACLMappingUtil.WindowsPrincipal(aclTrustee);

                log.trace("Read ACL info: type={} principal={} flags={} perms={} for file={}", aclType, windowsPrincipal, aclFlags, aclPermissions, filePath);
                AclEntry aclEntry = AclEntry.newBuilder()
                    .setType(aclType)
                    .setFlags(aclFlags)
                    .setPermissions(aclPermissions)
                    .setPrincipal(windowsPrincipal)
                    .build();
                aclEntries.add(aclEntry);
            }
            return aclEntries;
        } finally {
            // Runs on every exit, including the early return for a failed call and any exception
            // thrown while mapping entries.
            jnaUtil.freeLocalMemory(ppSecurityDescriptor.getValue());
        }
    }

    /**
     * Resolves a windows SID into a human readable "DOMAIN\name", falling back to the SID string.
     */
    String resolveSID(WinNT.PSID sid) {

        String sidString = sid.getSidString();
        log.trace("Attempting to resolve SID={}", sidString);

        IntByReference cchName = new IntByReference();
        IntByReference cchDomainName = new IntByReference();
        PointerByReference peUse = new PointerByReference(); // receives the SID_NAME_USE

        // call to determine buffer sizes, but no actual lookup of names
        jnaUtil.LookupAccountSid(null, sid, null, cchName, null, cchDomainName, peUse);

        // The first LookupAccountSid call passes no buffers and only fills the required lengths in
        // characters; if both are still zero, the account is unknown.
        if (cchName.getValue() <= 0 && cchDomainName.getValue() <= 0) {
            log.debug("Unable to lookup account, returning unresolved sid={}", sidString);
            return sidString;
        }

        // The lengths from the sizing call include the terminating null, so the arrays are exactly
        // large enough for the second call.
        char[] domainName = new char[cchDomainName.getValue()];
        char[] name = new char[cchName.getValue()];

        // actual call to lookup names
        boolean lookupAccountSidResult = jnaUtil.LookupAccountSid(null, sid, name, cchName, domainName, cchDomainName, peUse);

        if (!lookupAccountSidResult) {
            log.debug("Unable to perform LookupAccountSid, returning unresolved sid. lastError={}, sid={}", jnaUtil.GetLastError(), sidString);
            return sidString;
        }

        // Native.toString stops at the first null character, so unused trailing array slots do not
        // appear in the result.
        return Native.toString(domainName) + "\\" + Native.toString(name);
    }


}
