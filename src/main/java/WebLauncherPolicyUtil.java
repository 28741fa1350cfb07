/*
 * Installs a Java security policy and security manager for the launcher process, granting full
 * permissions to a fixed list of bundled jars and executables under the working directory, and
 * per-module permissions parsed from module manifests. initPolicy loads key rings by reflection,
 * installs a NiagaraPolicy, then tries the current NiagaraPolicyUtil.init. If that throws, it
 * switches to legacy mode, calls an older init signature by reflection and writes permission
 * groups straight into the shared store's private permissionMap. Module files reported through
 * loadModulePermissions before the security manager exists are queued and are parsed only if that
 * legacy fallback runs. After the manager is set, legacy mode parses each newly reported module at
 * once.
 */
import com.tridium.nre.security.policy.AbstractPermissionGroupStore;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;
import com.tridium.security.BasePermissionGroup;
import com.tridium.security.GrantAllPermissionGroupStore;
import com.tridium.sys.module.ManagedModuleFile;
import com.tridium.util.jar.ModuleEntry;
import com.tridium.util.jar.ModuleFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.security.Policy;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Functions to help setup security manager and set niagara permission policy.
 */
class WebLauncherPolicyUtil
{
////////////////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////////////////

  /**
   * Load Null Runtime Key Rings, set NiagaraPolicy, initialize PolicyUtil,
   * and set Security Manager
   */
  static void initPolicy()
  {
    // Returns at once if any security manager is already installed, so a second call, or a host
    // that set its own manager, leaves the policy untouched.
    if (System.getSecurityManager() != null) return;

    // Any exception from policy setup or from the legacy fallback lands in the outer catch, which
    // logs it and rethrows it as a SecurityException, so the caller never continues without a
    // manager after a failed setup.
    try
    {
      // Load null key rings
      try
      {
        // The bootstrap class and its loadKeyRings method are reached by reflection; if either is
        // absent or the call fails, the exception is swallowed and setup goes on without key
        // rings.
        Class<?> bootstrapClass = Class.forName("com.tridium.nre.bootstrap.Bootstrap");
        Method loadKeyRingsMethod = bootstrapClass.getDeclaredMethod("loadKeyRings", String.class, String.class, boolean.class);
        loadKeyRingsMethod.setAccessible(true);
        String secDir = System.getProperty("niagara.user.home") + "/security";
        loadKeyRingsMethod.invoke(bootstrapClass, secDir, ".km", false );
      }
      catch( Exception ignored )
      {
        // no logging possible
      }

      // Set Niagara Policy
      NiagaraPolicy niagaraPolicy = new NiagaraPolicy();
      // The policy is bootstrapped before it becomes the JVM-wide policy returned by
      // Policy.getPolicy.
      niagaraPolicy.bootstrap();
      Policy.setPolicy(niagaraPolicy);

      // Init Policy Util
      try
      {
        // By default GrantAll all the things
        NiagaraPolicyUtil.init(new GrantAllPermissionGroupStore(), NiagaraPolicy.PolicyType.WORKBENCH);
        // In the normal path only the fixed bundled binaries are granted here; module files queued
        // in moduleFiles are not read.
        grantBinExtPermissions();
      }
      catch (Throwable e)
      {
        // Catching Throwable rather than Exception means errors such as NoSuchMethodError from the
        // init call also lead into this fallback; legacy is set first so later
        // loadModulePermissions calls parse modules immediately.
        e.printStackTrace();
        legacy = true;
        // If the normal available init fails then reflectively search for legacy init method and
        //  pre parse all module permissions
        Class<?> delegateClass = Class.forName("com.tridium.nre.security.policy.IPolicyDelegate");
        // A zero-length array of the delegate interface supplies both the parameter type for
        // getMethod and an empty argument for the call.
        Object delegateArray = Array.newInstance(delegateClass, 0);
        Method initMethod = NiagaraPolicyUtil.class.getMethod("init", AbstractPermissionGroupStore.class, NiagaraPolicy.PolicyType.class, delegateArray.getClass());
        // Unlike the normal path, which passes a new store, the legacy init receives the shared
        // static store, the same one the reflective writes below fill.
        initMethod.invoke(NiagaraPolicyUtil.class, store, NiagaraPolicy.PolicyType.WORKBENCH, delegateArray);
        grantBinExtPermissionsLegacy( store );
        // Every module queued by loadModulePermissions before this point is parsed now; if any one
        // fails, the exception reaches the outer catch and setup aborts.
        for( File moduleFile : moduleFiles )
        {
          grantModulePermissions(moduleFile);
        }
      }

      // Set Security Manager
      System.setSecurityManager(new SecurityManager());
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Could not initialize Security Manager.", e);
      throw new SecurityException("Could not initialize Security Manager");
    }
  }

  /**
   * If the security manager is not set yet then this method adds the module file to a collection of modules to read
   *  permissions from. Otherwise, if we are running in legacy mode, this method immediately reads the permissions
   *  for the module file given.
   */
  static void loadModulePermissions( File moduleFile )
  {
    // Before a manager exists the file is only queued; with a manager set and legacy false, the
    // call does nothing.
    if( System.getSecurityManager() == null )
    {
      moduleFiles.add(moduleFile);
    }
    else if( legacy )
    {
      try
      {
        // The parse runs in a privileged block, so reflective access and jar reading are checked
        // against this class's own permissions rather than those of every caller on the stack.
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () ->
        {
          grantModulePermissions(moduleFile);
          return null;
        });
      }
      catch( PrivilegedActionException e )
      {
        // The failure is logged with the underlying exception and swallowed, so the caller
        // continues; any group added before the failure stays in the store.
        log.log(Level.SEVERE, String.format("Could not parse permissions for <%s>", moduleFile.getName()), e.getException());
      }
    }
  }

////////////////////////////////////////////////////////////////////////////
// Private Methods
////////////////////////////////////////////////////////////////////////////

  /**
   * Grant all permissions for external binaries and libraries
   */
  private static void grantBinExtPermissions() throws IOException
  {
    // Every path is resolved against the working directory, so the grants match only files under
    // the folder the process was started in.
    String home = System.getProperty("user.dir");

    // JxBrowser
    String source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","jxbrowser", "jxbrowser-7.44.3.jar"));
    // Each pair canonicalizes one fixed path into the code-source string the policy matches and
    // grants it a fresh AllPermissionGroup; file names carry exact versions, so renaming or
    // upgrading a jar means editing this list and its legacy twin below.
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","jxbrowser", "jxbrowser-swing-7.44.3.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    // "Bouncy Castle" cryptography encryption library
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","bcstd", "bcprov-jdk18on-1.82.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","bcstd", "bctls-jdk18on-1.82.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","bcstd", "bcutil-jdk18on-1.82.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    // Jetty server
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","jetty-all-compact3-9.4.58.v20250814.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    // Launcher code
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","nre.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","wblite.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());


    // Executables
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher.exe"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher_debug.exe"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

  }

  /**
   * Grants the same paths as grantBinExtPermissions, but by writing into the store's private
   * permissionMap through reflection; keep both lists in step.
   */
  private static void grantBinExtPermissionsLegacy( GrantAllPermissionGroupStore permissionGroupStore ) throws Exception
  {
    String home = System.getProperty("user.dir");
    Field permissionsMapField = GrantAllPermissionGroupStore.class.getDeclaredField("permissionMap");
    permissionsMapField.setAccessible(true);
    //noinspection unchecked
    Map<String, Set<NiagaraPermissionGroup>> permissionMap = (Map<String, Set<NiagaraPermissionGroup>>) permissionsMapField.get(permissionGroupStore);

    // JxBrowser
    String source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","jxbrowser", "jxbrowser-7.44.3.jar"));
    // computeIfAbsent creates the set on first use and adds to the existing set otherwise, so a
    // code source that already has groups keeps them.
    permissionMap.computeIfAbsent(source, (k) -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","jxbrowser", "jxbrowser-swing-7.44.3.jar"));
    permissionMap.computeIfAbsent(source, (k) -> new HashSet<>()).add(new AllPermissionGroup());

    // "Bouncy Castle" cryptography encryption library
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","bcstd", "bcprov-jdk18on-1.82.jar"));
    permissionMap.computeIfAbsent(source, (k) -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","bcstd", "bctls-jdk18on-1.82.jar"));
    permissionMap.computeIfAbsent(source, (k) -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","bcstd", "bcutil-jdk18on-1.82.jar"));
    permissionMap.computeIfAbsent(source, (k) -> new HashSet<>()).add(new AllPermissionGroup());

    // Jetty server
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","jetty-all-compact3-9.4.58.v20250814.jar"));
    permissionMap.computeIfAbsent(source, (k) -> new HashSet<>()).add(new AllPermissionGroup());

    // Launcher code
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","nre.jar"));
    permissionMap.computeIfAbsent(source, (k) -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext","wblite.jar"));
    permissionMap.computeIfAbsent(source, (k) -> new HashSet<>()).add(new AllPermissionGroup());

    // Executables
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher.exe"));
    permissionMap.computeIfAbsent(source, (k) -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher_debug.exe"));
    permissionMap.computeIfAbsent(source, (k) -> new HashSet<>()).add(new AllPermissionGroup());
  }

  /**
   * Parse the permissions of the given module and add its module permission group and its
   *  niagara permission groups to the store.
   */
  @SuppressWarnings("unchecked")
  private static void grantModulePermissions( File moduleFile ) throws Exception
  {
    // Get the store's permission map
    Field permissionsMapField = GrantAllPermissionGroupStore.class.getDeclaredField("permissionMap");
    // The field is looked up by name on every call; if the store class has no field called
    // permissionMap, getDeclaredField throws and the caller's catch decides the outcome.
    permissionsMapField.setAccessible(true);
    Map<String, Set<NiagaraPermissionGroup>> permissionMap = (Map<String, Set<NiagaraPermissionGroup>>) permissionsMapField.get(store);

    // Add the module's own permission group for its jar file
    String codeSource = NiagaraPolicyUtil.canonicalizeCodeSource(moduleFile.getCanonicalPath());
    // Parsing happens before the group is stored, so a parse failure leaves the map without an
    // entry from this module.
    WebLauncherModulePermissionGroup permissionGroup = new WebLauncherModulePermissionGroup(moduleFile);
    // Pre Parse of Permissions
    permissionGroup.parsePermissions();
    permissionMap.computeIfAbsent(codeSource, (k) -> new HashSet<>()).add(permissionGroup);

    // Set Niagara permissions
    Set<NiagaraPermissionGroup> niagaraPermissionGroups = WebLauncherXmlPolicyParser.parseNiagaraPermissionGroups(new WebLauncherManagedModuleFile(moduleFile));
    // The per-group messages are built only when FINER is enabled, so no strings are assembled
    // otherwise.
    if( log.isLoggable(Level.FINER) )
    {
      for( NiagaraPermissionGroup group : niagaraPermissionGroups )
      {
        log.finer("Found group " + group.getType() + " for module " + moduleFile.getName());
      }
      if( niagaraPermissionGroups.isEmpty() )
      {
        log.finer("Did not find permission group for module " + moduleFile.getName());
      }
    }
    // The module's own group and any parsed groups share one key, the canonical jar path; an empty
    // parsed set adds nothing beyond the module group.
    permissionMap.computeIfAbsent(codeSource, (k) -> new HashSet<>()).addAll(niagaraPermissionGroups);
  }

////////////////////////////////////////////////////////////////////////////
// Inner Class
////////////////////////////////////////////////////////////////////////////
  private static class AllPermissionGroup extends BasePermissionGroup
  {
    /**
     * Uses SEVERE risk and no flags; every instance implies the same single AllPermission through
     * the shared static set.
     */
    AllPermissionGroup()
    {
      super(NiagaraPermissionGroup.RiskLevel.SEVERE,  // riskLevel
            EnumSet.noneOf(NiagaraPermissionGroup.Flags.class),   // flags
            "Grants the module all permissions.");                // summary
    }

    public List<BasePermissionGroup.ParameterInfo> getParameterInfo()
    {
      return null;
    }

    @Override
    public String getType()
    {
      return "ALL";
    }

    /**
     * Created once and shared by every instance; the static block puts exactly one AllPermission
     * in it, which implies any other permission.
     */
    private static final Set<Permission> permissionSet = new HashSet<>();

    static
    {
      permissionSet.add( new AllPermission() );
    }

    /**
     * A fresh instance is a full copy, since the group holds no state beyond what the constructor
     * and the shared set supply.
     */
    protected NiagaraPermissionGroup copy()
    {
      return new AllPermissionGroup();
    }

    public Set<Permission> getImpliedPermissions()
    {
      return permissionSet;
    }
  }

  /**
   * Minimal Module File for legacy mode that lets WebLauncherXmlPolicyParser read
   *  the manifest of a module jar to parse out permissions.
   */
  private static class WebLauncherManagedModuleFile implements ManagedModuleFile
  {
    /**
     * Only this file is used, by getModuleName, getModulePartName and getManifest; every other
     * method returns a fixed false, zero or null.
     */
    File moduleFile;

    public WebLauncherManagedModuleFile( File moduleFile)
    {
      this.moduleFile = moduleFile;
    }

    public boolean describesFile(File aFile)
    {
      return false;
    }

    public RuntimeProfile getRuntimeProfile()
    {
      return null;
    }

    @Override
    public String getModuleName()
    {
      // Returns the file name with its extension, so a file example-rt.jar yields example-rt.jar
      // rather than a bare module name.
      return moduleFile.getName();
    }

    @Override
    public String getModulePartName()
    {
      return moduleFile.getName();
    }

    public Version getBajaVersion()
    {
      return null;
    }

    public String getVendor()
    {
      return null;
    }

    public Version getVendorVersion()
    {
      return null;
    }

    public String getDescription()
    {
      return null;
    }

    public long getBuildTime()
    {
      return 0;
    }

    public boolean isAutoloadModule()
    {
      return false;
    }

    public boolean isReloadableModule()
    {
      return false;
    }

    @Override
    public XElem getManifest()
    {
      // The jar is opened on each call and closed by try-with-resources after its
      // META-INF/module.xml entry has been parsed.
      try (ModuleFile jar = new ModuleFile(moduleFile))
      {
        ModuleEntry entry = jar.getJarEntry("META-INF/module.xml");
        return XParser.make(new BufferedInputStream(entry.getInputStream())).parse();
      }
      catch (Exception any)
      {
        // Any failure opening or parsing becomes an unchecked SecurityException, which
        // grantModulePermissions lets propagate to its caller.
        throw new SecurityException("Could not get module manifest");
      }
    }

    public boolean hasJavaPermissions()
    {
      return false;
    }

    public boolean hasNiagaraPermissions()
    {
      return false;
    }

    public String getFileName()
    {
      return null;
    }

    public String getParentPath()
    {
      return null;
    }

    public long getFileLength()
    {
      return 0;
    }

    public long getFileLastModified()
    {
      return 0;
    }

    public File getFile()
    {
      return null;
    }
  }


////////////////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////////////////
  private static final Logger log = Logger.getLogger("security.niagaraPolicy");

  /**
   * Shared store: the legacy init receives it, and grantBinExtPermissionsLegacy and
   * grantModulePermissions write into its permissionMap.
   */
  private static GrantAllPermissionGroupStore store = new GrantAllPermissionGroupStore();

  /**
   * Set of Module Files that will have their permissions loaded.
   */
  private static Set<File> moduleFiles = new HashSet<>();

  /**
   * True if the normal mode of loading permissions is not working and "legacy" mode is being used instead.
   */
  private static boolean legacy = false;

}
