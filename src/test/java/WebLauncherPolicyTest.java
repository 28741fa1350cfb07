/*
 * Each test writes module jars into a temporary folder, starts WebLauncherPolicyExample in a child
 * JVM with their paths as arguments, and checks the child's merged output. run passes -Dnre.legacy
 * to choose the current or the legacy runtime case and points niagara.user.home at the temporary
 * folder. The classpath names ext/nre.jar and ext/wblite.jar relative to target/launcher, so those
 * jars must be there before the tests run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs WebLauncherPolicyExample in a child JVM in target/launcher, with module jars made here.
 */
public class WebLauncherPolicyTest
{
  @Test
  public void currentRuntimeGrantsLauncherJarsOnly() throws Exception
  {
    // One .km file in the security folder under niagara.user.home, so the child should log loading
    // exactly this key ring.
    Files.write(folder.newFolder("security").toPath().resolve("one.km"), new byte[] { 1 });
    String out = run(false, module("alpha.jar", ALPHA));
    assertTrue(out, out.contains("Loaded key ring " + folder.getRoot() + "/security/one.km"));
    // The JDK prints this warning when System.setSecurityManager is called, so its presence shows
    // that WebLauncherPolicyUtil installed a security manager.
    assertTrue(out, out.contains("setSecurityManager has been called by WebLauncherPolicyUtil"));
    assertEquals("nre.jar: " + ALL, line(out, "nre.jar"));
    assertEquals("wblite.jar: " + ALL, line(out, "wblite.jar"));
    // In the current runtime the first jar, loaded before initPolicy, is granted nothing, even
    // though its manifest declares permissions.
    assertEquals("alpha.jar: []", line(out, "alpha.jar"));
  }

  @Test
  public void legacyRuntimeGrantsQueuedAndLaterModules() throws Exception
  {
    String out = run(true, module("alpha.jar", ALPHA), module("beta.jar", permissions(EXIT)), module("bad.jar", null));
    assertEquals("nre.jar: " + ALL, line(out, "nre.jar"));
    assertEquals("wblite.jar: " + ALL, line(out, "wblite.jar"));
    // SocketPermission reports the action connect as connect,resolve, since connect implies
    // resolve.
    assertTrue(out, line(out, "alpha.jar").contains("\"user.home\" \"read\""));
    assertTrue(out, line(out, "alpha.jar").contains("\"localhost:8080\" \"connect,resolve\""));
    assertEquals("beta.jar: [(\"java.lang.RuntimePermission\" \"exitVM\")]", line(out, "beta.jar"));
    assertTrue(out, out.contains("SEVERE: Could not parse permissions for <bad.jar>"));
    // A jar without META-INF/module.xml is logged as SEVERE and granted nothing, without ending
    // the run.
    assertEquals("bad.jar: []", line(out, "bad.jar"));
  }

  @Test
  public void parserRules() throws Exception
  {
    // A group with several permissions, queued; a module without <permissions>, later.
    String out = run(true, module("multi.jar", permissions("<group type=\"SYSTEM\">" + EXIT + PROPERTY + "</group>")),
                     module("none.jar", "<module name=\"none\"/>"));
    assertTrue(out, line(out, "multi.jar").contains("\"exitVM\"") && line(out, "multi.jar").contains("\"user.home\""));
    assertEquals("none.jar: []", line(out, "none.jar"));
    assertFalse(out, out.contains("SEVERE"));

    // A queued permission class that does not exist ends the start-up.
    out = run(true, module("missing.jar", permissions("<permission class=\"no.such.Permission\" name=\"x\"/>")));
    assertTrue(out, out.contains("SecurityException: Could not initialize Security Manager"));
  }

  private String run(boolean legacy, String... jars) throws Exception
  {
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dnre.legacy=" + legacy,
      "-Dniagara.user.home=" + folder.getRoot(), "-cp", "ext/nre.jar:ext/wblite.jar", "WebLauncherPolicyExample"));
    command.addAll(List.of(jars));
    Process process = new ProcessBuilder(command).directory(new File("target/launcher")).redirectErrorStream(true).start();
    // Reading the stream to its end before waitFor keeps the child from blocking on a full pipe.
    // The exit code is not checked, so the tests judge only the text.
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    process.waitFor();
    return out;
  }

  /**
   * A module jar with the given META-INF/module.xml, or without one where it is null.
   */
  private String module(String name, String xml) throws Exception
  {
    File file = new File(folder.getRoot(), name);
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file)))
    {
      jar.putNextEntry(new ZipEntry(xml == null ? "readme.txt" : "META-INF/module.xml"));
      // With null xml the entry is readme.txt and holds the four bytes of the word null, since
      // String.valueOf turns null into that word.
      jar.write(String.valueOf(xml).getBytes(StandardCharsets.UTF_8));
    }
    return file.getPath();
  }

  private static String permissions(String children)
  {
    return "<module name=\"m\"><permissions>" + children + "</permissions></module>";
  }

  private static String line(String out, String jar)
  {
    // Gives the first line that starts with the jar name and a colon, or an empty string where
    // there is none, so a missing line fails the assertion instead of throwing.
    return out.lines().filter(l -> l.startsWith(jar + ": ")).findFirst().orElse("");
  }

  private static final String ALL = "[(\"java.security.AllPermission\" \"<all permissions>\" \"<all actions>\")]";
  private static final String EXIT = "<permission class=\"java.lang.RuntimePermission\" name=\"exitVM\"/>";
  private static final String PROPERTY = "<permission class=\"java.util.PropertyPermission\" name=\"user.home\" actions=\"read\"/>";
  /**
   * One permission at the top level and one inside a NETWORK group, so the legacy test can check
   * that both kinds are granted.
   */
  private static final String ALPHA = permissions(PROPERTY + "<group type=\"NETWORK\"><permission class=\"java.net.SocketPermission\" " +
    "name=\"localhost:8080\" actions=\"connect\"/></group>");

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
}
