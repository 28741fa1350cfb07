/*
 * Runs the launcher's steps in the order the policy needs: the first jar's permissions are loaded
 * before initPolicy and the other jars after it. It then asks the installed Policy what each code
 * source is granted and prints one "name: [permissions]" line for each, the form the test matches
 * on.
 */
import java.io.File;
import java.security.CodeSource;
import java.security.Policy;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plays the launcher's part: queues the first module jar, sets up the policy, loads the later
 * module jars and prints the permissions that the installed policy gives each code source.
 */
class WebLauncherPolicyExample
{
  public static void main(String[] args) throws Exception
  {
    WebLauncherPolicyUtil.loadModulePermissions(new File(args[0]));
    WebLauncherPolicyUtil.initPolicy();
    for (int i = 1; i < args.length; i++)
    {
      WebLauncherPolicyUtil.loadModulePermissions(new File(args[i]));
    }

    List<String> sources = new ArrayList<>(List.of("ext/nre.jar", "ext/wblite.jar"));
    sources.addAll(Arrays.asList(args));
    for (String source : sources)
    {
      // Relative paths resolve against the working directory, which must hold the ext folder.
      CodeSource codeSource = new CodeSource(new File(source).toURI().toURL(), (Certificate[]) null);
      System.out.println(new File(source).getName() + ": " + Collections.list(Policy.getPolicy().getPermissions(codeSource).elements()));
    }
  }
}
