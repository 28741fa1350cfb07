// Stand-in for the runtime's NiagaraPermissionGroup: a named set of permissions granted together.
package com.tridium.nre.security.policy;

import java.security.Permission;
import java.util.Set;

public interface NiagaraPermissionGroup
{
  enum RiskLevel { SEVERE }

  enum Flags { }

  String getType();

  Set<Permission> getImpliedPermissions();
}
