package com.renrilin.auth;

import java.io.Serializable;

/**
 * Licenses are serialized, so implementations fix a serialVersionUID and mark cached state
 * transient.
 */
public interface ILicense extends Serializable {

   /**
    * @return true if authorized for permission represented by perm. False otherwise.
    */
   boolean isAuthorized(IPermission perm);

   /**
    * A unique identifier for the license.
    * 
    * @return The name of the license.
    */
   String getName();

   String getKey();
}
