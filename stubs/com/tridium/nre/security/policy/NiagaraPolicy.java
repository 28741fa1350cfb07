// Stand-in for the runtime's NiagaraPolicy: grants each code source the groups that NiagaraPolicyUtil's store holds for it.
package com.tridium.nre.security.policy;

import java.net.URL;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import static java.security.AccessController.doPrivileged;

public class NiagaraPolicy extends Policy
{
  public enum PolicyType { WORKBENCH }

  /**
   * Keep this policy's own domain and the policy in place before this one is installed.
   */
  public void bootstrap()
  {
    ownDomain = NiagaraPolicy.class.getProtectionDomain();
    previous = Policy.getPolicy();
  }

  @Override
  public boolean implies(ProtectionDomain domain, Permission permission)
  {
    if (domain == ownDomain) return true;
    CodeSource codeSource = domain.getCodeSource();
    URL location = codeSource == null ? null : codeSource.getLocation();
    // Only file: sources are looked up; the JDK's jrt: code goes straight to the kept policy.
    if (location != null && "file".equals(location.getProtocol()) &&
        doPrivileged((PrivilegedAction<Boolean>) () -> getPermissions(codeSource).implies(permission)))
    {
      return true;
    }
    return previous.implies(domain, permission);
  }

  @Override
  public PermissionCollection getPermissions(CodeSource codeSource)
  {
    Permissions permissions = new Permissions();
    try
    {
      String key = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(codeSource.getLocation().toURI()));
      for (NiagaraPermissionGroup group : NiagaraPolicyUtil.store.getPermissionGroups(key))
      {
        for (Permission permission : group.getImpliedPermissions())
        {
          permissions.add(permission);
        }
      }
    }
    catch (Exception e)
    {
      // a source that is no file holds no groups
    }
    return permissions;
  }

  private ProtectionDomain ownDomain;
  private Policy previous;
}
