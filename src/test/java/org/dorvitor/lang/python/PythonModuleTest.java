/*
 * Tests PythonRuntime and PythonPrototype through the stub Kernel by writing each script and data
 * file into one class-wide temporary folder and sourcing it by its file: URI. The request helper
 * builds a fresh kernel with a PythonCompiler registered for every call. It then commissions
 * either a runtime, with the script as its operator argument, or a prototype, with script and
 * verbs as parameters, and sends one request. The failure helper turns an expected NKFException
 * into a value, so tests can check its id, message and cause.
 */
package org.dorvitor.lang.python;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.dorvitor.container.Kernel;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PythonModuleTest
{
    /**
     * The folder is shared by every test, and TemporaryFolder.newFile throws if the name already
     * exists, so each test needs file names of its own.
     */
    @ClassRule
    public static TemporaryFolder sFolder = new TemporaryFolder();

    /**
     * Responds "Hello " plus the text behind the name argument: the context resolves arg:name to
     * that argument's identifier and reads the file.
     */
    private static final String HELLO = "from java.lang import String\n"
        + "context.createResponseFrom('Hello ' + context.source('arg:name', String))\n";

    private String file(String aName, String aText) throws Exception
    {
        File f = sFolder.newFile(aName);
        Files.write(f.toPath(), aText.getBytes("UTF-8"));
        return f.toURI().toString();
    }

    /**
     * aArguments is a flat list of name, identifier pairs.
     */
    private Object request(String aVerbs, String aScript, String aVerb, String... aArguments) throws Exception
    {
        Kernel kernel = new Kernel(new File(sFolder.getRoot(), "install"));
        kernel.register(new PythonCompiler());
        Map<String, String> arguments = new HashMap<>();
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < aArguments.length; i += 2)
        {
            arguments.put(aArguments[i], aArguments[i + 1]);
        }
        if (aVerbs == null)
        {
            arguments.put("operator", aScript);
        }
        else
        {
            parameters.put("script", aScript);
            parameters.put("verbs", aVerbs);
        }
        StandardAccessorImpl endpoint = kernel.commission(aVerbs == null ? new PythonRuntime() : new PythonPrototype(), parameters);
        return kernel.request(endpoint, aScript, Utils.parseVerbList(aVerb), arguments);
    }

    private NKFException failure(String aVerbs, String aScript, String aVerb) throws Exception
    {
        try
        {
            // fail throws an AssertionError, which is not an NKFException, so a normal answer
            // fails the test rather than being returned.
            fail("answered " + request(aVerbs, aScript, aVerb));
        }
        catch (NKFException e)
        {
            return e;
        }
        return null;
    }

    @Test
    public void compilesAScriptUnderItsIdentifier() throws Exception
    {
        String script = file("name.py", "from org.dorvitor.lang.python import PythonCompiler\n"
            + "context.createResponseFrom(PythonCompiler.getSourceName())\n");
        assertEquals(script, request(null, script, "SOURCE"));
    }

    @Test
    public void cutsALongSyntaxError() throws Exception
    {
        // The unclosed line is 5 + 80 × 4 = 325 characters, and the message must carry "...: "
        // exactly at index 256.
        NKFException e = failure(null, file("syntax.py", "x = (" + "1 + ".repeat(80) + "\n"), "SOURCE");
        assertEquals("Jython Syntax Error", e.getId());
        assertTrue(e.getMessage(), e.getMessage().substring(256).startsWith("...: "));
    }

    @Test
    public void runsTheOperatorScript() throws Exception
    {
        String name = file("world.txt", "World");
        assertEquals("Hello World", request(null, file("hello.py", HELLO), "SOURCE", "name", name));
    }

    @Test
    public void reportsRuntimeErrors() throws Exception
    {
        NKFException e = failure(null, file("zero.py", "x = 1 / 0\n"), "SOURCE");
        assertEquals("Python Runtime Exception", e.getId());
        assertTrue(e.getMessage(), e.getMessage().contains("ZeroDivisionError"));
        assertNull(e.getCause());
        e = failure(null, file("missing.py", "\n" + HELLO), "SOURCE");
        assertEquals("Python Runtime Exception", e.getId());
        assertEquals("on line 3", e.getMessage());
        assertTrue(e.getCause() instanceof NKFException);
    }

    @Test
    public void prototypeAnswersItsVerbs() throws Exception
    {
        String name = file("sink.txt", "Sink");
        // "SOURCE,SINK" parses to 1 | 2 = 3, and SINK is 2, so the kernel's check 3 & 2 lets the
        // request through.
        assertEquals("Hello Sink", request("SOURCE,SINK", file("proto.py", HELLO), "SINK", "name", name));
        String script = file("proto-zero.py", "x = 1 / 0\n");
        // An empty verb list still leaves SOURCE: SINK is refused before the script runs, while
        // SOURCE reaches the division by zero.
        assertEquals("Verb Not Supported", failure("", script, "SINK").getId());
        assertEquals("Python Prototype Exception", failure("", script, "SOURCE").getId());
    }

    @Test
    public void metaAnswersWithoutRunningTheScript() throws Exception
    {
        String script = file("meta.py", "x = 1 / 0\n");
        // META skips the kernel's verb check and is answered from metadata, so the 1 / 0 script
        // never runs.
        assertEquals("PythonRuntime verbs=SOURCE", request(null, script, "META").toString());
        assertEquals("PythonPrototype verbs=SOURCE,SINK", request("SOURCE,SINK", script, "META").toString());
    }
}
