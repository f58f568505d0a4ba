/*
 * Runs a Python script that a request names in its "operator" argument. It shares the prototype's
 * flow: verb 256 is a metadata request, the interpreter is set up once under a class-level lock
 * with this class's own registry, and the sourced PyCode runs in a fresh namespace with "context"
 * bound. Runtime errors that wrap an NKFException keep it as the cause and give the failing line.
 */
package org.dorvitor.lang.python;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import org.dorvitor.layer0.boot.BootUtils;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyStringMap;
import org.python.core.PySyntaxError;
import org.python.util.PythonInterpreter;

public class PythonRuntime extends StandardAccessorImpl
{
    private static Properties sRegistry;
    
    public PythonRuntime()
    {
        declareThreadSafe();
        declareVerboseUnhandledExceptions(false);
    }

    public void onRequest(INKFRequestContext context) throws Exception
    {
        // verb 256 is a metadata request
        if(context.getThisRequest().getVerb() == 256)
        {
            super.onMeta(context); 
        }
        else
        {
            // A separate class lock and registry from the other two classes. The null check runs
            // under it, so setup happens once here.
            synchronized (PythonRuntime.class)
            {
                if (sRegistry == null)
                {
                    sRegistry = new Properties();
                    sRegistry.setProperty("python.path","");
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

            String script = context.getThisRequest().getArgumentValue("operator");
            
            ((NKFContextImpl)context).setRuntimeSourceIdentifier(script);

            // The identifier from the "operator" argument is set as the runtime source first, then
            // the code is fetched through "arg:operator" as PyCode.
            PyCode code = (PyCode)context.source("arg:operator", PyCode.class);

            PyStringMap dictNamespace = new PyStringMap();
            // A new interpreter and namespace on each request means that scripts share no globals
            // between calls.
            PythonInterpreter pi = new PythonInterpreter(dictNamespace);
            pi.set("context", context);
            try
            {
                pi.exec(code);
            }
            catch(PySyntaxError pe)
            {
                String m = pe.toString();
                if (m.length() > 256)
                {
                    m = m.substring(0, 256) + "...";
                }
                Object o = pe.value.__tojava__(Object.class);
                throw new NKFException("Jython Syntax Error", m + ": " + o, pe);
            }
            catch(PyException pe)
            {
                Throwable t = pe.getCause();
                if (t instanceof NKFException)
                {
                    // The line number is read from the exception's traceback.
                    int lineno = pe.traceback.tb_lineno;
                    throw new NKFException("Python Runtime Exception", "on line " + lineno, t);
                }
                else
                {
                    // Other Python errors keep only their text, with no cause attached.
                    throw new NKFException("Python Runtime Exception", pe.toString(), null);
                }
            }
        }
    }
}
