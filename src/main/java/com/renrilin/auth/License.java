/*
 * Keeps a license's permissions as a set of string values and resolves them to IPermission objects
 * on demand for authorization. Every add or remove runs under a lock on the value set and clears
 * the cached resolved list. getPermissions rebuilds that cache under the same lock on its next
 * call. isAuthorized hands the resolved list to PermissionUtils. The final toString wraps the
 * output of tos, which subclasses extend with their own fields.
 */
package com.renrilin.auth;

import com.renrilin.perm.PermissionUtils;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Simple license class that holds a name and a set of permissions
 */
public class License implements ILicense {

   private static final long serialVersionUID = -3663573021611479788L;
   private String name;
   private String key;
   private String referenceId;
   /**
    * Storing values rather than objects collapses duplicates, so adding the same permission twice
    * leaves one entry.
    */
   private final Set<String> permissions = new HashSet<String>(); // values of permissions
   /**
    * Transient, so it is null after deserialization and is rebuilt from the stored values on first
    * use.
    */
   private transient List<IPermission> permsList;

   public License() {
   }

   public License(IPermission... permissions) {
      addPermissions(permissions);
   }

   public void addPermissions(Collection<IPermission> permissions) {
      synchronized (this.permissions) {
         for (IPermission permission : permissions) {
            this.permissions.add(permission.getValue());
         }
         // Clearing the cache forces the next getPermissions call to resolve the changed set
         // again.
         permsList = null;
      }
   }

   public void addPermissions(IPermission... permissions) {
      synchronized (this.permissions) {
         for (IPermission perm : permissions) {
            this.permissions.add(perm.getValue());
         }
         permsList = null;
      }
   }

   public void removePermissions(IPermission... permissions) {
      synchronized (this.permissions) {
         for (IPermission perm : permissions) {
            this.permissions.remove(perm.getValue());
         }
         permsList = null;
      }
   }

   public boolean isAuthorized(IPermission requiredPermission) {
      return PermissionUtils.isAuthorized(requiredPermission, getPermissions());
   }

   public List<IPermission> getPermissions() {
      synchronized (permissions) {
         // resolve the stored permission values lazily; values with no known permission are skipped
         if (permsList == null) {
            permsList = new ArrayList<IPermission>();
            for (String s : permissions) {
               IPermission perm = PermissionUtils.getPermission(s);
               if (perm != null) {
                  permsList.add(perm);
               }
            }
         }
         // The cached list itself is returned, so callers see the same instance until the next add
         // or remove.
         return permsList;
      }
   }

   /**
    * A unique identifier for the license.
    * 
    * @return The name of the license.
    */
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   protected String getReferenceId() {
      return referenceId;
   }

   protected void setReferenceId(String referenceId) {
      this.referenceId = referenceId;
   }

   protected String toStringPermissions() {
      synchronized (permissions) {
         return String.valueOf(permissions);
      }
   }

   public final String toString() {
      StringBuffer buffer = new StringBuffer();
      // Output looks like ShortName@hash[ fields ], where tos supplies the fields.
      buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode()).append("[ ");
      tos(buffer);
      buffer.append(" ]");
      return buffer.toString();
   }

   protected void tos(StringBuffer buffer) {
      String refId = getReferenceId();
      // A missing reference id prints as na.
      buffer.append(refId != null ? refId : "na");
      if (LangUtils.hasValue(getKey()) && !"0000000000000000".equals(getKey())) {
         buffer.append(", key=" + key);
      }
      buffer.append(", permissions=" + toStringPermissions());
   }

   public interface Permission {
      String SUPERUSER = "SUPERUSER";
   }
}
