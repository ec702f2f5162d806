/*
 * One action that runs with the CPService passed to execute.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

public interface IPreflight {

    void execute(CPService csp);

}
