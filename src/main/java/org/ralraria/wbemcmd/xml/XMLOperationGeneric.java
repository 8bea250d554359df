package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
 * Base of every operation: the parameter names of DSP0200, the writing of intrinsic and extrinsic
 * method requests and the reading of their replies, and the execute signature shared by the
 * server-side handlers.
 */
public abstract class XMLOperationGeneric {
    /**
     * The attribute that findParameter in XMLNode reads to name an IPARAMVALUE.
     */
    public static String paramName = "NAME";

    /**
     * Parameter names as DSP0200 spells them; XMLNode matches them ignoring case.
     */
    public static final String XMLP_CLASSNAME = "ClassName";
    public static final String XMLP_DEEP = "DeepInheritance";
    public static final String XMLP_LOCAL = "LocalOnly";
    public static final String XMLP_QUAL = "IncludeQualifiers";
    public static final String XMLP_ORIGIN = "IncludeClassOrigin";
    public static final String XMLP_PROPERTYLIST = "PropertyList";
    public static final String XMLP_ROLE = "Role";
    public static final String XMLP_RESULTROLE = "ResultRole";
    public static final String XMLP_OBJECTNAME = "ObjectName";
    public static final String XMLP_RESULTCLASS = "ResultClass";
    public static final String XMLP_ASSOCCLASS = "AssocClass";
    public static final String XMLP_INSTANCENAME = "InstanceName";

    /**
     * The error names of DSP0200, indexed by their CODE.
     */
    public static final String[] ERROR_NAMES = {
        "CIM_ERR_OK", "CIM_ERR_FAILED", "CIM_ERR_ACCESS_DENIED", "CIM_ERR_INVALID_NAMESPACE",
        "CIM_ERR_INVALID_PARAMETER", "CIM_ERR_INVALID_CLASS", "CIM_ERR_NOT_FOUND", "CIM_ERR_NOT_SUPPORTED",
        "CIM_ERR_CLASS_HAS_CHILDREN", "CIM_ERR_CLASS_HAS_INSTANCES", "CIM_ERR_INVALID_SUPERCLASS",
        "CIM_ERR_ALREADY_EXISTS", "CIM_ERR_NO_SUCH_PROPERTY", "CIM_ERR_TYPE_MISMATCH",
        "CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED", "CIM_ERR_INVALID_QUERY", "CIM_ERR_METHOD_NOT_AVAILABLE",
        "CIM_ERR_METHOD_NOT_FOUND"
    };

    /**
     * Changed only by nextMessageId, under the class lock, so ids in this process go 1, 2, 3 and
     * never repeat for concurrent callers.
     */
    private static int messageId = 0;

    /**
     * Server side: reads the request's parameters from node, the first IPARAMVALUE, calls the
     * handle and writes the IRETURNVALUE body to pw.
     */
    public abstract void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
        throws CIMException, MalformedURLException;

    protected static XMLNode intrinsicMethod(HTTPOutput output, CIMObjectPath path, String commandName,
                                             Vector params) throws CIMException {
        // No extra XML follows the parameters.
        return intrinsicMethod(output, path, commandName, params, null);
    }

    protected static XMLNode intrinsicMethod(HTTPOutput output, CIMObjectPath path, String commandName,
                                             String extra) throws CIMException {
        // With no Params, all the parameter XML comes from extra.
        return intrinsicMethod(output, path, commandName, new Vector(), extra);
    }

    /**
     * Sends an IMETHODCALL with one IPARAMVALUE per Param, then the extra XML.
     * @return the first element inside IRETURNVALUE, null when it is empty
     */
    protected static XMLNode intrinsicMethod(HTTPOutput output, CIMObjectPath path, String commandName,
                                             Vector params, String extra) throws CIMException {
        // Header, parameters and tail must go in this order; the tail closes the elements that the
        // header opened.
        String msgid = intrinsicMethodHeader(output, path, commandName);
        for (int i = 0; i < params.size(); i++) {
            Param p = (Param) params.elementAt(i);
            output.println("<IPARAMVALUE NAME=\"" + p.getArgName() + "\">" + p.getArgValue() + "</IPARAMVALUE>");
        }
        // Written as given, after all the Params, with no escaping.
        if (extra != null)
            output.println(extra);
        return intrinsicMethodTail(output, commandName, msgid);
    }

    /**
     * Writes the start of an IMETHODCALL request, up to its LOCALNAMESPACEPATH.
     * @return the message id
     */
    protected static String intrinsicMethodHeader(HTTPOutput output, CIMObjectPath path, String commandName)
        throws CIMException {
        String msgid = nextMessageId();
        output.makeHeader(msgid);
        output.println("<SIMPLEREQ><IMETHODCALL NAME=\"" + commandName + "\">");
        try {
            // A MalformedURLException here becomes CIM_ERR_FAILED before anything is sent.
            output.println(path.getFullNameSpace().toXml(true));
        } catch (MalformedURLException mue) {
            throw new CIMException(CIMException.CIM_ERR_FAILED, mue);
        }
        return msgid;
    }

    /**
     * Ends and sends the request that intrinsicMethodHeader started.
     * @return the first element inside IRETURNVALUE, null when it is empty
     */
    protected static XMLNode intrinsicMethodTail(HTTPOutput output, String commandName, String msgid)
        throws CIMException {
        // Closes the IMETHODCALL and SIMPLEREQ that intrinsicMethodHeader opened.
        XMLNode response = readResponse(output.sendRequest("</IMETHODCALL></SIMPLEREQ>"),
                                        XMLNode.XML_ELEMENT_IMETHODRESPONSE);
        // An empty IMETHODRESPONSE gives null, so an operation that returns nothing is not an
        // error.
        if (response == null)
            return null;
        // A reply with content must begin with IRETURNVALUE; the child of that may still be null.
        return response.mustElement(XMLNode.XML_ELEMENT_IRETURNVALUE).getChild();
    }

    /**
     * Sends a METHODCALL; pathText holds its LOCALCLASSPATH or LOCALINSTANCEPATH and PARAMVALUEs.
     * @return the first element inside METHODRESPONSE, null when it is empty
     */
    protected static XMLNode extrinsicMethod(HTTPOutput output, CIMObjectPath path, String methodName,
                                             String pathText) throws CIMException {
        // Unlike intrinsicMethod, no namespace path is written here, so pathText must carry it.
        output.makeHeader(nextMessageId());
        output.println("<SIMPLEREQ><METHODCALL NAME=\"" + methodName + "\">");
        output.println(pathText);
        return readResponse(output.sendRequest("</METHODCALL></SIMPLEREQ>"),
                            XMLNode.XML_ELEMENT_METHODRESPONSE);
    }

    /**
     * Synchronized so that two threads never get the same id from ++messageId.
     */
    private static synchronized String nextMessageId() {
        return Integer.toString(++messageId);
    }

    /**
     * @return the first element inside the IMETHODRESPONSE or METHODRESPONSE of the reply
     * @exception CIMException the reply's ERROR, named as in DSP0200, with its DESCRIPTION
     */
    private static XMLNode readResponse(XMLNode reply, int responseToken) throws CIMException {
        // Each step must find its element among the children of the one before: CIM, then MESSAGE,
        // then SIMPLERSP, then the expected response. A missing one fails with CIM_ERR_FAILED.
        XMLNode result = reply.mustFindElement(XMLNode.XML_ELEMENT_CIM)
            .mustChildFindElement(XMLNode.XML_ELEMENT_MESSAGE)
            .mustChildFindElement(XMLNode.XML_ELEMENT_SIMPLERSP)
            .mustChildFindElement(responseToken).getChild();
        // An ERROR as first child makes the reply a failure, even when other content follows it.
        if (result != null && result.getToken() == XMLNode.XML_ELEMENT_ERROR) {
            String code = result.mustGetAttribute("CODE");
            String name = "CIM_ERR_FAILED";
            try {
                // CODE "6" gives CIM_ERR_NOT_FOUND. A code outside the table or not a number, such
                // as "42" or "x", gives CIM_ERR_42 or CIM_ERR_x.
                name = ERROR_NAMES[Integer.parseInt(code.trim())];
            } catch (RuntimeException re) {
                name = "CIM_ERR_" + code;
            }
            String description = result.getAttribute("DESCRIPTION");
            // Without a DESCRIPTION, the error name serves as the message.
            throw new CIMException(name, description == null ? name : description);
        }
        return result;
    }
}
