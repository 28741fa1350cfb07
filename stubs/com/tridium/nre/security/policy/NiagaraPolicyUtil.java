// Stand-in for the runtime's NiagaraPolicyUtil; with -Dnre.legacy=true it plays an older runtime that lacks init(store, type).
package com.tridium.nre.security.policy;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class NiagaraPolicyUtil
{
  public static void init(AbstractPermissionGroupStore store, NiagaraPolicy.PolicyType type)
  {
    if (Boolean.getBoolean("nre.legacy")) throw new NoSuchMethodError("NiagaraPolicyUtil.init(store, type)");
    NiagaraPolicyUtil.store = store;
  }

  public static void init(AbstractPermissionGroupStore store, NiagaraPolicy.PolicyType type, IPolicyDelegate... delegates)
  {
    NiagaraPolicyUtil.store = store;
  }

  /**
   * One key for one file however its path is written: the URL of the canonical file.
   */
  public static String canonicalizeCodeSource(Path path) throws IOException
  {
    return path.toFile().getCanonicalFile().toURI().toURL().toString();
  }

  public static String canonicalizeCodeSource(String path) throws IOException
  {
    return canonicalizeCodeSource(Paths.get(path));
  }

  public static void grantPermissionGroup(String codeSource, NiagaraPermissionGroup group)
  {
    store.grant(codeSource, group);
  }

  static AbstractPermissionGroupStore store;
}
