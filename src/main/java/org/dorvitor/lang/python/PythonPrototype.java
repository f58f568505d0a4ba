/*
 * Runs the Python script named by the endpoint's "script" parameter for each non-metadata request.
 * At commission, the "verbs" parameter is parsed into a bit set and declared only when it is
 * non-zero. On the first request the interpreter is initialised once under a class-level lock,
 * using this class's own registry. The code is sourced as PyCode and run in a fresh namespace
 * where "context" is the current request context. Python errors are rethrown as NKFException.
 */
package org.dorvitor.lang.python;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.boot.BootUtils;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ISpace;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyStringMap;
import org.python.core.PySyntaxError;
import org.python.util.PythonInterpreter;

public class PythonPrototype extends StandardAccessorImpl
{
    /**
     * The bit set from Utils.parseVerbList. A value of 0 skips declareSupportedVerbs.
     */
    private int mVerbs;
    private static Properties sRegistry;
    
    public PythonPrototype()
    {
        declareThreadSafe();
        declareTolerantParameters();
    }
    
    @Override
    public String toString()
    {
        return mMeta.getName();
    }
    
    @Override
    public void onCommissionEndpoint(IKernel aKernel, ISpace aSpace) throws Exception
    {
        String verbsString = (String)this.getParameter("verbs");
        mVerbs = Utils.parseVerbList(verbsString);
        if (mVerbs != 0)
        {
            declareSupportedVerbs(mVerbs);
        }
        super.onCommissionEndpoint(aKernel, aSpace);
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
            // This lock is the class object, not the compiler's sJythonSync. The null check and
            // setup below run once for this class.
            synchronized (PythonPrototype.class)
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

            // The parameter's text becomes the runtime source identifier, which ties the run to
            // that script's name.
            String script = context.getParamValue("script").toString();
            
            ((NKFContextImpl)context).setRuntimeSourceIdentifier(script);

            // Sourcing "param:script" as PyCode asks the kernel for a compiled object rather than
            // text.
            PyCode code = (PyCode)context.source("param:script", PyCode.class);

            // A new namespace on each request keeps globals from one run out of the next. Only
            // "context" is set in advance.
            PyStringMap dictNamespace = new PyStringMap();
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
                    // The same 256-character cut as in the compiler, followed by the converted
                    // error value.
                    m = m.substring(0, 256) + "...";
                }
                Object o = pe.value.__tojava__(Object.class);
                throw new NKFException("Jython Syntax Error", m + ": " + o, pe);
            }
            catch(PyException pe)
            {
                context.getThisRequest().getArgumentValue("operator");
                // Any other Python exception is reported only by its text, with a null cause, so
                // the original exception is not attached.
                throw new NKFException("Python Prototype Exception", pe.toString(), null);
            }
        }
    }
}
