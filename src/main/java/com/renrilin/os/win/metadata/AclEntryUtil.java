/*
 * Converts between colon-separated ACL strings and java.nio AclEntry objects in both directions.
 * Parsing splits a string into four fields and resolves the user through a lookup service, caching
 * the results, misses included, in a shared Guava cache sized and aged by the Config properties.
 * It then maps the slash-separated permission and flag names to enum constants and drops unknown
 * ones. Formatting sorts the permission and flag names so that equal entries always yield the same
 * string. fromArray and fromAclEntryList apply the two conversions to each element.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.nio.file.FileSystems;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * <p>Functions to parse Windows ACLs into AclEntry objects.</p>
 *
 * <p>ACL string format:
 * <pre>{@code	<username>:<permission>/<permission>:<flag>/<flag>:<type>}</pre>
 * </p>
 *
 * @see AclEntry
 */
public class AclEntryUtil {
  private static final Logger log = LoggerFactory.getLogger(AclEntryUtil.class);

  /**
   * Keyed by account name, and Optional.empty() is stored too, so an unknown user is not looked up
   * again until its entry expires; size and expiry are read only once, at class load.
   */
  private static final Cache<String, Optional<UserPrincipal>> resolvedAccounts = CacheBuilder.newBuilder()
      .maximumSize(Config.CACHE_SIZE.getValueAsPrimitive())
      .expireAfterWrite(Config.CACHE_EXPIRE_AFTER_WRITE.getMillis(), TimeUnit.MILLISECONDS)
      .build();

  /**
   * With the defaults, the cache holds at most 1000 names, and each name is evicted 86400 seconds
   * (one day) after it was written.
   */
  @PropertyContainer
  public static class Config {
    @Property(name = "engine.winmetadata.accountcache.size", defaultValue = "1000", requiresRestart = true)
    @PropertyDescription("Windows account cache: max number of sids to cache")
    public static LongProperty CACHE_SIZE = LongProperty.create();

    @Property(name = "engine.winmetadata.accountcache.expireAfterWriteSeconds", defaultValue = "86400", requiresRestart = true)
    @PropertyDescription("Windows account cache: always evict sids after <?> seconds")
    public static TimeProperty CACHE_EXPIRE_AFTER_WRITE = TimeProperty.create(TimeUnit.SECONDS);
  }

  private static final String ACL_SEP = ":";
  private static final String ACL_INNER_SEP = "/";
  /**
   * These are field positions after splitting on ':', and a valid string must yield exactly
   * ACL_STRING_SIZE fields.
   */
  private static final int USER_IDX = 0;
  private static final int PERM_IDX = 1;
  private static final int FLAG_IDX = 2;
  private static final int TYPE_IDX = 3;

  private static final int ACL_STRING_SIZE = 4;

  /**
   * Create an AclEntry representing a single valid ACL.
   *
   * @param acl ACL string ("username:permissions:flags:type")
   * @return AclEntry, or null if the user can't be resolved or the type is invalid
   */
  public static AclEntry fromString(String acl) throws IllegalArgumentException {
    return fromString(acl, FileSystems.getDefault().getUserPrincipalLookupService());
  }

  /**
   * Allow an alternate UserPrincipalLookupService to be passed.
   *
   * @param acl String acl entry
   * @param lookupService for resolving local users
   * @return AclEntry
   */
  public static AclEntry fromString(String acl, UserPrincipalLookupService lookupService) throws IllegalArgumentException {
    AclEntry.Builder builder = AclEntry.newBuilder();

    // split drops trailing empty strings, so "bob:READ_DATA::ALLOW" gives four fields but
    // "bob:READ_DATA:INHERIT_ONLY:" gives three and is rejected; a ':' inside the user name also
    // changes the count.
    String[] aclItems = acl.split(ACL_SEP);
    if (aclItems.length == ACL_STRING_SIZE) {
      Optional<UserPrincipal> userPrincipal;
      String user = aclItems[USER_IDX];

      Callable<Optional<UserPrincipal>> workCallable = () -> resolveAccount(user, lookupService);

      try {
        // The cache runs the callable only on a miss and stores the result; if the load itself
        // fails, a direct lookup is done instead and its result is not cached.
        userPrincipal = resolvedAccounts.get(user, workCallable);
      }
      catch (ExecutionException e) {
        log.warn("Unable to execute resolveAccount as Callable", e);
        userPrincipal = resolveAccount(user, lookupService);
      }

      // An unresolved user drops the entry by returning null, while a malformed string throws.
      if (userPrincipal.isPresent()) {
        builder.setPrincipal(userPrincipal.get());
      }
      else {
        log.debug("User={} referenced in this ACL doesn't exist locally, dropping this ACL entry; acl={}", user, acl);
        return null;
      }

      // When no permission maps, the builder is left alone and keeps its initial empty permission
      // set.
      Set<AclEntryPermission> aclEntryPerms = getPerms(aclItems[PERM_IDX]);
      if (LangUtils.hasElements(aclEntryPerms))
        builder.setPermissions(aclEntryPerms);
      else
        log.debug("ACL had empty or invalid permissions set, not adding these permissions to ACL; acl={}", acl);

      Set<AclEntryFlag> aclEntryFlags = getFlags(aclItems[FLAG_IDX]);
      if (LangUtils.hasElements(aclEntryFlags))
        builder.setFlags(aclEntryFlags);
      else
        log.debug("ACL had empty or invalid flags set, not adding these flags to this ACL; acl={}", acl);

      try {
        // valueOf needs the exact constant name, such as ALLOW or DENY, in the same case; anything
        // else drops the entry with null.
        AclEntryType aclType = AclEntryType.valueOf(aclItems[TYPE_IDX]);
        builder.setType(aclType);
      }
      catch (IllegalArgumentException e) {
        log.warn("ACL had invalid type, skipping this ACL; acl={}", acl);
        return null;
      }

      // build succeeds here because the principal and type, which it requires, were both set
      // above.
      return builder.build();
    }
    else {
      log.debug("Invalid ACL string, can't parse, skipping; acl={}", acl);
      // This is the only throw in the method, and fromArray does not catch it, so one malformed
      // string ends a whole array conversion.
      throw new IllegalArgumentException("Invalid ACL string, can't parse");
    }
  }

  private static Set<AclEntryPermission> getPerms(String perms) {
    Set<AclEntryPermission> permsSet = new HashSet<>();
    // Tokens that fail LangUtils.hasValue after trimming are only logged. valueOf gets the
    // untrimmed token, so " READ_DATA" with a leading space is logged as unmappable and skipped.
    String[] permsArray = perms.split(ACL_INNER_SEP);
    for (String perm : permsArray) {
      if (LangUtils.hasValue(perm.trim())) {
        try {
          AclEntryPermission aclPerm = AclEntryPermission.valueOf(perm);
          permsSet.add(aclPerm);
        }
        catch (IllegalArgumentException e) {
          log.warn("permission on ACL couldn't be mapped, skipping it; perm={}", perm, e);
        }
      }
      else
        log.debug("found empty permission on ACL, skipping it; perm={}", perm);
    }

    return permsSet;
  }

  private static Set<AclEntryFlag> getFlags(String flags) {
    Set<AclEntryFlag> flagsSet = new HashSet<>();
    // Flags follow the same rules as permissions: blank tokens are skipped, untrimmed names go to
    // valueOf, and unknown names are logged and dropped.
    String[] flagsArray = flags.split(ACL_INNER_SEP);
    for (String flag : flagsArray) {
      if (LangUtils.hasValue(flag.trim())) {
        try {
          AclEntryFlag aclFlag = AclEntryFlag.valueOf(flag);
          flagsSet.add(aclFlag);
        }
        catch (IllegalArgumentException e) {
          log.warn("flag on ACL couldn't be mapped, skipping it; flag={}", flag, e);
        }
      }
      else
        log.debug("found empty flag on ACL, skipping it; flag={}", flag);
    }

    return flagsSet;
  }

  /**
   * Create a list of several AclEntries from an array of ACL strings.
   *
   * @param acls array of ACL strings
   */
  public static List<AclEntry> fromArray(String[] acls) {
    // Entries that come back null are left out, so the list can be shorter than the array; every
    // string is resolved through the default file system's lookup service.
    List<AclEntry> aclList = new ArrayList<>();
    for (String acl : acls) {
      AclEntry entry = fromString(acl);
      if (entry != null)
        aclList.add(entry);
      else
        log.debug("dropping acl, couldn't parse to object; acl={}", acl);
    }
    return aclList;
  }

  /**
   * Translate from object-acl to string-acl.
   *
   * @param acl AclEntry
   * @return string representation of an acl
   */
  public static String fromAclEntry(AclEntry acl) {
    // This is the inverse of fromString: empty permission or flag sets give empty fields, as in
    // "bob:READ_DATA::ALLOW", which fromString accepts again.
    StringBuilder sb = new StringBuilder();
    sb.append(acl.principal().getName());
    sb.append(ACL_SEP);
    sb.append(getPermissionsFromSet(acl.permissions()));
    sb.append(ACL_SEP);
    sb.append(getFlagsFromSet(acl.flags()));
    sb.append(ACL_SEP);
    sb.append(acl.type().toString());

    return sb.toString();
  }

  public static String[] fromAclEntryList(List<AclEntry> acls) {
    String[] aclArray = new String[acls.size()];
    for (int i = 0; i < acls.size(); i++) {
      aclArray[i] = fromAclEntry(acls.get(i));
    }
    return aclArray;
  }

  /**
   * Deterministically re-creates the permissions part of an ACL string by sorting the permission names, so the
   * result doesn't depend on the iteration order of the underlying set.
   *
   * @param permissions set of AclEntryPermission
   * @return string canonical representation of the set of AclEntryPermissions
   */
  @VisibleForTesting
  public static String getPermissionsFromSet(Set<AclEntryPermission> permissions) {
    List<String> sorted = new ArrayList<>();
    for (AclEntryPermission perm : permissions) {
      sorted.add(perm.name());
    }

    // Sorting by enum name makes the output independent of set order; for example, {WRITE_DATA,
    // READ_DATA} becomes "READ_DATA/WRITE_DATA".
    Collections.sort(sorted);
    StringBuilder sb = new StringBuilder();
    for (String perm : sorted) {
      sb.append(perm).append("/");
    }
    // This drops the trailing separator; an empty set yields an empty string and skips the trim.
    if (sb.toString().endsWith("/"))
      sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  @VisibleForTesting
  public static String getFlagsFromSet(Set<AclEntryFlag> flags) {
    List<String> sorted = new ArrayList<>();
    for (AclEntryFlag flag : flags) {
      sorted.add(flag.name());
    }

    Collections.sort(sorted);
    StringBuilder sb = new StringBuilder();
    for (String flag : sorted) {
      sb.append(flag).append("/");
    }
    if (sb.toString().endsWith("/"))
      sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  /**
   * Any lookup failure, not only an unknown name, yields an empty Optional, and when the call
   * comes through the cache that empty result stays cached until expiry.
   */
  static Optional<UserPrincipal> resolveAccount(String accountName, UserPrincipalLookupService lookupService) {
      try {
      UserPrincipal principal = lookupService.lookupPrincipalByName(accountName);
      return Optional.ofNullable(principal);
      }
      catch(UserPrincipalNotFoundException e) {
          log.debug("Unable to resolve account={}", accountName);
        return Optional.empty();
      }
      catch(Exception e) {
        log.debug("Exception attempting to resolve account={}", accountName, e);
        return Optional.empty();
      }
  }
}
