// Stand-in for the runtime's BasePermissionGroup; it keeps no risk, flags or summary, since nothing here reads them.
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.util.EnumSet;

public abstract class BasePermissionGroup implements NiagaraPermissionGroup
{
  protected BasePermissionGroup(RiskLevel riskLevel, EnumSet<Flags> flags, String summary)
  {
  }

  public static class ParameterInfo
  {
  }
}
