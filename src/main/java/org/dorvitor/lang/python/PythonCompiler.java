/*
 * Turns a request's string source into a compiled Jython code object. The first call builds a
 * shared registry that points python.home and python.cachedir at a "python/" folder under the
 * install path, then starts the interpreter. Each compile takes the same lock, replaces the
 * process-wide Jython system state, and stores the request context and source name in static
 * fields that the static getters return. Syntax errors become an NKFException whose message is cut
 * to 256 characters.
 */
package org.dorvitor.lang.python;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.util.Properties;

import org.dorvitor.layer0.boot.BootUtils;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.util.RequestScopeClassLoader;
import org.dorvitor.layer1.representation.IDeterminateStringRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.python.core.CompileMode;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySyntaxError;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

public class PythonCompiler extends StandardTransreptorImpl
{
    /**
     * The one lock for both the one-time setup and every compile, because Jython system state is
     * global.
     */
    private static Object sJythonSync = new Object();
    /**
     * Set inside the lock on every compile, so a later compile replaces it.
     */
    private static INKFRequestContext sContext;
    private static String sSourceName;
    private static Properties sRegistry;
    
    public PythonCompiler()
    {
        declareThreadSafe();
        declareToRepresentation(PyCode.class);
    }
    
    public void onTransrept(INKFRequestContext context) throws Exception
    {
        synchronized (sJythonSync)
        {
            // Checked under the lock, so only the first caller builds the registry and initialises
            // the interpreter.
            if (sRegistry == null)
            {
                sRegistry = new Properties();
                sRegistry.setProperty("python.path","");
                // new File(URI) needs an absolute file: URI. An install path of file:/opt/k/ gives
                // the home /opt/k/python/ and the cache dir /opt/k/python/python-cache.
                URI pythonHome = URI.create(BootUtils.getInstallPath(context.getKernelContext().getKernel().getConfiguration()) + "python/");
                File f = new File(pythonHome);
                if(!f.exists())
                {
                    f.mkdirs();
                }
                sRegistry.setProperty("python.home",pythonHome.getPath());
                sRegistry.setProperty("python.cachedir",pythonHome.getPath()+"python-cache");
                PythonInterpreter.initialize(System.getProperties(), sRegistry, new String[]{""});
            }
        }
        String srcname = context.getThisRequest().getIdentifier();
        // The request identifier is the unit name here and the file name passed to Py.compile, so
        // syntax errors report it.
        context.setCWU(srcname);
        String srccode = ((IDeterminateStringRepresentation)context.sourcePrimary(IDeterminateStringRepresentation.class)).getString();
        // Built outside the lock and set on the new system state, so class lookups through that
        // state go through this request's scope.
        RequestScopeClassLoader cl = new RequestScopeClassLoader(context.getKernelContext().getThisKernelRequest().getRequestScope());
        try
        {
            PyCode result;
            // Jython system state is global, so compilation is serialised
            synchronized (sJythonSync)
            {
                // A new PySystemState is made for each compile, with a path of one empty entry and
                // the shared registry, so no state is kept from the previous compile.
                PySystemState.initialize();
                PySystemState pss = new PySystemState();
                pss.setClassLoader(cl);
                pss.path = new PyList(new PyObject[]{ new PyString("") });
                PySystemState.registry = sRegistry;
                Py.setSystemState(pss);
                sContext = context;
                sSourceName = srcname;
                // The source text is turned into UTF-8 bytes.
                result = Py.compile(new ByteArrayInputStream(srccode.getBytes("UTF-8")), srcname, CompileMode.exec);
            }
            // The response is created after the lock is released, so other compiles can go ahead.
            context.createResponseFrom(result);
        }
        catch (PySyntaxError pe)
        {
            String m = pe.toString();
            if (m.length() > 256)
            {
                // A 300-character message becomes its first 256 characters plus "...", which is
                // 259 in all, before the error value is appended.
                m = m.substring(0, 256) + "...";
            }
            Object o = pe.value.__tojava__(Object.class);
            throw new NKFException("Jython Syntax Error", m + ": " + o, pe);
        }
    }
    
    /**
     * Returns null until the first compile has run.
     */
    public static INKFRequestContext getStaticContext()
    {
        return sContext;
    }
    
    public static String getSourceName()
    {
        return sSourceName;
    }
}
