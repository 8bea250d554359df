package org.ralraria.wbem.client;

import java.util.Enumeration;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;

/**
 * The CIMOM's side of the operations: every server-side execute handler calls it. The CIMOM that
 * uses this library implements it and hands it in. A path whose class is "NotSet" names no class.
 */
public interface CIMOMHandle {
    /** @return Enumeration of CIMObjectPath */
    Enumeration associatorNames(CIMObjectPath path, String assocClass, String resultClass,
                                String role, String resultRole) throws CIMException;

    /** @return Enumeration of CIMInstance */
    Enumeration associators(CIMObjectPath path, String assocClass, String resultClass,
                            String role, String resultRole, boolean includeQualifiers,
                            boolean includeClassOrigin, String[] propertyList) throws CIMException;

    /**
     * Errors come back as CIMException, which the execute handlers of XMLOperationGeneric are
     * declared to pass on.
     */
    void createInstance(CIMObjectPath path, CIMInstance instance) throws CIMException;

    /** @return Enumeration of CIMObjectPath */
    Enumeration enumerateClassNames(CIMObjectPath path, boolean deep) throws CIMException;

    /** @return Enumeration of CIMClass */
    Enumeration enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly,
                                 boolean includeQualifiers, boolean includeClassOrigin) throws CIMException;

    /**
     * The shorter form of getClass: it takes no qualifier, class origin or property list choices.
     */
    CIMClass getClass(CIMObjectPath path, boolean localOnly) throws CIMException;

    /**
     * propertyList limits the properties that come back, as the PropertyList parameter of DSP0200
     * does.
     */
    CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
                      boolean includeClassOrigin, String[] propertyList) throws CIMException;

    /** @return Enumeration of CIMInstance */
    Enumeration enumInstances(CIMObjectPath path, boolean deep, boolean localOnly) throws CIMException;

    /** @return Enumeration of CIMInstance */
    Enumeration enumerateInstances(CIMObjectPath path, boolean deep, boolean localOnly,
                                   boolean includeQualifiers, boolean includeClassOrigin,
                                   String[] propertyList) throws CIMException;

    /**
     * Unlike the enumerations, this returns the single instance that path names.
     */
    CIMInstance getInstance(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
                            boolean includeClassOrigin, String[] propertyList) throws CIMException;

    /**
     * Writes instance to the object that path names; includeQualifiers and propertyList choose
     * what is written.
     */
    void modifyInstance(CIMObjectPath path, CIMInstance instance, boolean includeQualifiers,
                        String[] propertyList) throws CIMException;

    /** @return Enumeration of CIMQualifierType */
    Enumeration enumQualifierTypes(CIMObjectPath path) throws CIMException;
}
