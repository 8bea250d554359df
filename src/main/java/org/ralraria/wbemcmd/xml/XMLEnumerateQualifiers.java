package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.utils.SimpleEnum;

/** Implements Qualifiers methods of the CIMOMHandle Interface
 */
public class XMLEnumerateQualifiers 
   extends XMLQualifier
{
   static String commandName = "EnumerateQualifiers";
	
	public  void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl) 
	throws CIMException, MalformedURLException
	{
		// Every qualifier declaration from the handle is written in the order the handle returns
		// them.
		Enumeration en = hdl.enumQualifierTypes(path);
		while (en.hasMoreElements())
		{
			CIMQualifierType qual = (CIMQualifierType)en.nextElement();
			pw.println(qual.toXml());
		}
	}
   /** Enumerate the Qualifier Declarations in the repository (Does Qualifierbases)
   *  @param output the HTTPOutput type that provides the output stream and ip address
   *  @param path the object path (ClassName not used)
   *  @return the Enumeration of CIMQualifierType 
   *  @exception CIMException
   */
	public static Enumeration enumQualifierTypes(HTTPOutput output, CIMObjectPath path)
	throws CIMException
	{
		return enumerateQualifiers(output, path);
	}
   /** Enumerate the Qualifier Declarations in the repository (Does Qualifierbases)
   *  @param output the HTTPOutput type that provides the output stream and ip address
   *  @param path the object path (ClassName not used)
   *  @return the Enumeration of CIMQualifierType 
   *  @exception CIMException
   */
	public static Enumeration enumerateQualifiers(HTTPOutput output, CIMObjectPath path)
	throws CIMException
	{
		// The returned name is discarded; qualifier enumeration is namespace-wide and needs no
		// class name.
		path.getObjectName();
		SimpleEnum se = new SimpleEnum();
		output.setMethod(commandName);
		
		XMLNode result = intrinsicMethod(output, path, commandName, (String)null);
		while (result != null)
		{
			// Elements other than QUALIFIER.DECLARATION are skipped; the first absence ends the
			// loop.
			result = result.findElement(XMLNode.XML_ELEMENT_QUALIFIER_DECLARATION);
			if (result == null) break;
			
			CIMQualifierType cqt = new CIMQualifierType();
			// processQualifierDecl fills cqt and returns the node the next search starts from.
			result = processQualifierDecl(result, cqt);
			se.addElement(cqt);
		}
		return se;
	}
}
