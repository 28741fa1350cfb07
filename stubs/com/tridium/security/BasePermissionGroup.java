// Stand-in for the runtime's BasePermissionGroup: a permission group with its risk, flags and summary.
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.util.EnumSet;

public abstract class BasePermissionGroup implements NiagaraPermissionGroup
{
  protected BasePermissionGroup(RiskLevel riskLevel, EnumSet<Flags> flags, String summary)
  {
    this.riskLevel = riskLevel;
    this.flags = flags;
    this.summary = summary;
  }

  public static class ParameterInfo
  {
  }

  private final RiskLevel riskLevel;
  private final EnumSet<Flags> flags;
  private final String summary;
}
