// Stand-in for the runtime's GrantAllPermissionGroupStore: keeps every group granted, in its permissionMap.
package com.tridium.security;

import com.tridium.nre.security.policy.AbstractPermissionGroupStore;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GrantAllPermissionGroupStore extends AbstractPermissionGroupStore
{
  @Override
  public Set<NiagaraPermissionGroup> getPermissionGroups(String codeSource)
  {
    return permissionMap.getOrDefault(codeSource, Set.of());
  }

  @Override
  public void grant(String codeSource, NiagaraPermissionGroup group)
  {
    permissionMap.computeIfAbsent(codeSource, (k) -> new HashSet<>()).add(group);
  }

  private final Map<String, Set<NiagaraPermissionGroup>> permissionMap = new HashMap<>();
}
