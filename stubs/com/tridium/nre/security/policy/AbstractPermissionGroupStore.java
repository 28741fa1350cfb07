// Stand-in for the runtime's AbstractPermissionGroupStore: the permission groups granted to each code source.
package com.tridium.nre.security.policy;

import java.util.Set;

public abstract class AbstractPermissionGroupStore
{
  public abstract Set<NiagaraPermissionGroup> getPermissionGroups(String codeSource);

  public abstract void grant(String codeSource, NiagaraPermissionGroup group);
}
