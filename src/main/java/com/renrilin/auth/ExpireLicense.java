/*
 * Layers an optional expiry date and a fallback license over the permission checks of License.
 * isAuthorized asks isExpired first: while the license is unexpired, or when the expiry check is
 * skipped, the inherited permission set decides. Once it has expired, the base license answers
 * instead if one is set, and otherwise every permission is denied. tos extends the inherited text
 * with the expiry date and the base license.
 */
package com.renrilin.auth;

import com.renrilin.utils.Time;

/**
 * Supports expiring licenses. Typically used for trial version expiration. Optionally supports fall back to a base
 * (paid) license
 */
public class ExpireLicense extends License {

   private static final long serialVersionUID = 1615714430616098969L;
   private ILicense baseLicense;
   private Long expireDate;

   public ExpireLicense() {
   }

   protected ExpireLicense(IPermission... permissions) {
      super(permissions);
   }

   @Override
   public boolean isAuthorized(IPermission requiredPermission) {
      return isAuthorized(requiredPermission, true);
   }

   /**
    * Passing false for checkForExpired ignores the date entirely, so an expired license still
    * grants its own permissions.
    */
   public boolean isAuthorized(IPermission requiredPermission, boolean checkForExpired) {
      if (!(checkForExpired && isExpired())) {
         return super.isAuthorized(requiredPermission);
      }
      if (baseLicense != null) {
         return baseLicense.isAuthorized(requiredPermission);
      }
      return false;
   }

   public boolean isExpired() {
      // A null date never expires, and a date equal to now does not count as expired yet.
      return (expireDate != null && expireDate < Time.getNowInMillis());
   }

   public Long getExpireDate() {
      return expireDate;
   }

   public void setExpireDate(Long expireDate) {
      this.expireDate = expireDate;
   }

   public ILicense getBaseLicense() {
      return baseLicense;
   }

   public void setBaseLicense(ILicense baseLicense) {
      this.baseLicense = baseLicense;
   }

   @Override
   protected void tos(StringBuffer buffer) {
      super.tos(buffer);
      if (expireDate != null) {
         buffer.append(", expireDate=" + Time.getTimeString(expireDate));
         if (isExpired()) {
            buffer.append(" EXPIRED");
         }
      }
      if (baseLicense != null) {
         buffer.append(", baseLicense=" + baseLicense);
      }
   }

}
