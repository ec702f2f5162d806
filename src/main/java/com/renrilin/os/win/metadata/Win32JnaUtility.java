/*
 * Thin instance wrappers over the JNA Advapi32 and Kernel32 entry points that
 * CachedWindowsAclReader uses. They pass every argument through unchanged, so a different instance
 * can be injected through that reader's constructor in place of the real native calls.
 */
package com.renrilin.os.win.metadata;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public class Win32JnaUtility {

    int GetNamedSecurityInfo(String pObjectName, int ObjectType, int SecurityInfo, PointerByReference ppsidOwner, PointerByReference ppsidGroup, PointerByReference ppDacl, PointerByReference ppSacl, PointerByReference ppSecurityDescriptor) {
        return Advapi32.INSTANCE.GetNamedSecurityInfo(pObjectName, ObjectType, SecurityInfo, ppsidOwner, ppsidGroup, ppDacl, ppSacl, ppSecurityDescriptor);
    }

    int GetLastError() {
        return Kernel32.INSTANCE.GetLastError();
    }

    boolean LookupAccountSid(String lpSystemName, WinNT.PSID Sid, char[] lpName, IntByReference cchName, char[] ReferencedDomainName, IntByReference cchReferencedDomainName, PointerByReference peUse) {
        return Advapi32.INSTANCE.LookupAccountSid(lpSystemName, Sid, lpName, cchName, ReferencedDomainName, cchReferencedDomainName, peUse);
    }

    /**
     * Releases memory that Win32 allocated with LocalAlloc, such as the security descriptor
     * returned by GetNamedSecurityInfo.
     */
    void freeLocalMemory(Pointer ptr) {
        Kernel32Util.freeLocalMemory(ptr);
    }
}
