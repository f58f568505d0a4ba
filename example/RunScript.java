// The start: plays the kernel host's part for one request, through the stand-in host of stubs/.
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dorvitor.container.Kernel;
import org.dorvitor.lang.python.PythonCompiler;
import org.dorvitor.lang.python.PythonPrototype;
import org.dorvitor.lang.python.PythonRuntime;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class RunScript
{
    /**
     * -verbs and -verb each take the next argument, and the first other argument is the script.
     * Every later argument is a name=identifier pair. The program exits with 2 when no script is
     * given and with 1 on an NKFException.
     */
    public static void main(String[] aArgs) throws Exception
    {
        String verbs = null;
        String verb = "SOURCE";
        String script = null;
        Map<String, String> arguments = new HashMap<>();
        for (int i = 0; i < aArgs.length; i++)
        {
            if (aArgs[i].equals("-verbs"))
            {
                verbs = aArgs[++i];
            }
            else if (aArgs[i].equals("-verb"))
            {
                verb = aArgs[++i];
            }
            else if (script == null)
            {
                // The script path becomes an absolute file: URI, because that one string is both
                // the request identifier and what the context reads the script from.
                script = new File(aArgs[i]).getAbsoluteFile().toURI().toString();
            }
            else
            {
                // Splitting at the first '=' keeps any later ones in the value: "q=a=b" maps q to
                // "a=b".
                int eq = aArgs[i].indexOf('=');
                arguments.put(aArgs[i].substring(0, eq), aArgs[i].substring(eq + 1));
            }
        }
        if (script == null)
        {
            System.err.println("usage: RunScript [-verbs LIST] [-verb NAME] script.py [name=identifier ...]");
            System.exit(2);
        }
        Map<String, String> parameters = new HashMap<>();
        // Without -verbs, even an empty one, the script runs as a PythonRuntime and is passed as
        // its operator argument. With -verbs it becomes a PythonPrototype set up through
        // parameters.
        if (verbs == null)
        {
            arguments.put("operator", script);
        }
        else
        {
            parameters.put("script", script);
            parameters.put("verbs", verbs);
        }
        try
        {
            Kernel kernel = new Kernel(new File(System.getProperty("dorvitor.install", "target/install")));
            // The compiler has to be registered before the request, because the kernel only
            // transrepts through registered transreptors.
            kernel.register(new PythonCompiler());
            StandardAccessorImpl endpoint = kernel.commission(verbs == null ? new PythonRuntime() : new PythonPrototype(), parameters);
            System.out.println(kernel.request(endpoint, script, Utils.parseVerbList(verb), arguments));
        }
        catch (NKFException e)
        {
            System.err.println(e.getId() + ": " + e.getMessage());
            System.err.println("cause: " + e.getCause());
            System.exit(1);
        }
    }
}
