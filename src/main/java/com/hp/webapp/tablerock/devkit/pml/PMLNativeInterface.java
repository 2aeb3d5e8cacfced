package com.hp.webapp.tablerock.devkit.pml;

/**
 * JNI layer for PML.
 */
public class PMLNativeInterface {
    private int thisChannel;
    private String m_portAddressState;
    private int m_numWaitingThreads;

    /**
     * Constructor, initializes the state and loads the native library.
     */
    public PMLNativeInterface() {
        System.out.println("PMLNativeInterface:: constructor");
        thisChannel = 0;
        m_portAddressState = "CLOSED";
        m_numWaitingThreads = 0;
        System.out.println("PMLNativeInterface:: before initializeLibrary method0");
        // The result is ignored, so construction succeeds even if loading fails; the first native
        // call then throws UnsatisfiedLinkError.
        initializeLibrary();
        System.out.println("PMLNativeInterface:: after initializeLibrary method");
    }

    /**
     * Loads the native library
     *
     * @return indication of whether the library was initialized.
     */
    private static synchronized boolean initializeLibrary() {
        boolean initialized = false;
        System.out.println("PMLNativeInterface:: check if te PMLJNI already is loaded");
        try {
            System.out.println("-------> PMLNativeInterface: loading PMLJNI library - first time");
            System.loadLibrary("PMLJNI");
            initialized = true;
            System.out.println("-------> PMLNativeInterface: PMLJNI library loaded");

        } catch (UnsatisfiedLinkError ex) {
            System.out.println("-------> PMLNativeInterface: UnsatisfiedLinkError");

        } catch (Exception e) {
            System.out.println("-------> PMLNativeInterface: unknow exception");
        }
        return initialized;
    }


    /**
     * Gets the value of a printer object attribute
     *
     * @param handle     PML Handle
     * @param objectName OID specifying an object attribute
     * @param flags      flags passed to the native layer
     * @return Object containing the attribute value
     * @throws PrinterObjectAttributeException if the value cannot be read
     */
    synchronized native public Object PMLGetObjectValue(int handle, String objectName, int flags)
            throws PrinterObjectAttributeException;

    /**
     * Gets the value of a printer object attribute together with the next OID.
     *
     * @param handle     PML Handle
     * @param objectName OID specifying an object attribute
     * @return Object array from the native layer
     * @throws PMLException if the value cannot be read
     */
    synchronized native public Object[] PMLGetNextObjectValue(int handle, String objectName)
            throws PMLException;

    /**
     * Set a PMLByteArrayType attribute
     *
     * @param handle       PML Handle
     * @param objectName   OID specifying an object attribute
     * @param dataToSet    value to set
     * @param fullTraverse flag passed to the native layer
     * @throws PMLException if unable to set the attribute
     */
    synchronized native public int SetNativePMLByteArrayType(int handle, String objectName,
                                                             byte[] dataToSet,
                                                             int fullTraverse)
            throws PMLException;

    /**
     * Set a PMLIntegerType attribute
     *
     * @param handle       PML Handle
     * @param objectName   OID specifying an object attribute
     * @param dataToSet    value to set
     * @param fullTraverse flag passed to the native layer
     * @throws PMLException if unable to set the attribute
     */
    synchronized native public int SetNativePMLIntegerType(int handle, String objectName,
                                                           int dataToSet,
                                                           int fullTraverse)
            throws PMLException;

    /**
     * Set a PMLLongType attribute
     *
     * @param handle       PML Handle
     * @param objectName   OID specifying an object attribute
     * @param dataToSet    value to set
     * @param fullTraverse flag passed to the native layer
     * @throws PMLException if unable to set the attribute
     */
    synchronized native public int SetNativePMLLongType(int handle, String objectName,
                                                        long dataToSet,
                                                        int fullTraverse)
            throws PMLException;

    /**
     * Set a PMLFloatType attribute
     *
     * @param handle       PML Handle
     * @param objectName   OID specifying an object attribute
     * @param dataToSet    value to set
     * @param fullTraverse flag passed to the native layer
     * @throws PMLException if unable to set the attribute
     */
    synchronized native public int SetNativePMLFloatType(int handle, String objectName,
                                                         float dataToSet,
                                                         int fullTraverse)
            throws PMLException;

    /**
     * Set a PMLStringType attribute
     *
     * @param handle       PML Handle
     * @param objectName   OID specifying an object attribute
     * @param dataToSet    value to set
     * @param fullTraverse flag passed to the native layer
     * @throws PMLException if unable to set the attribute
     */
    synchronized native public int SetNativePMLStringType(int handle, String objectName,
                                                          String dataToSet,
                                                          int fullTraverse)
            throws PMLException;

    /**
     * All native methods synchronize on this instance, so every call through one
     * PMLNativeInterface runs one at a time.
     */
    synchronized native public boolean PMLEnableNotification(int handle,
                                                             String objectName)
            throws PMLException;

    synchronized native public void PMLDisableNotification(int handle, String objectName)
            throws PMLException;

    /**
     * Returns the handle that the other native methods take as their first argument.
     */
    synchronized native public int PMLRegister(String port) throws PMLException;

    synchronized native public void PMLUnRegister(int handle) throws PMLException;

    synchronized native public void PMLCheckTraps(int handle) throws PMLException;


    /**
     * Calls PMLRegister under the monitor it already holds, which is reentrant. The handle is
     * returned unchecked, and a PMLException propagates to the caller.
     */
    synchronized public int PMLNativeRegister(String port) throws PMLException {

        // Register the port with the native layer and return its PML handle
        int handleport = 0;
        System.out.println("-------> PMLNativeInterface: inside PMLNativeRegister method");

        handleport = PMLRegister(port);
        System.out.println("-------> PMLNativeInterface: go out inside NativeRegister method");
        System.out.println("01010101010101010101010101010101010101010101010101010101");
        System.out.println("handleport = " + handleport);
        System.out.println("01010101010101010101010101010101010101010101010101010101");
        return handleport;
    }

    /**
     * Unregister a PML Handle
     *
     * @param handle PML Handle
     */
    synchronized public void PMLNativeUnRegister(int handle) {
        // Failures are logged and swallowed, so callers cannot tell whether unregistering worked.
        try {
            System.out.println("-------> PMLNativeInterface: inside PMLNativeUnRegister method");
            PMLUnRegister(handle);
            System.out.println("-------> PMLNativeInterface: go out inside PMLNativeUnRegister method");
        } catch (PMLException ex) {
            System.out.println("PMLNativeInterface: PMLUnRegister: " + ex.getMessage());
        }
    }

    /**
     * Registers the port on the given interface and returns the PML handle
     *
     * @return a PMLHandle
     */

    synchronized static public Integer initialize(PMLNativeInterface nativeInterface, String port)
            throws PMLException, PrinterOffException {
        // This holds the class lock and then the instance lock. A null nativeInterface throws
        // NullPointerException.
        return nativeInterface.initialize(port);
    }

    synchronized public Integer initialize(String port) throws PMLException, PrinterOffException {
        System.out.println("-------> PMLNativeInterface: inside initialize method");
        Integer pmlClientHandle = null;

        System.out.println("-------> PMLNativeInterface: inside initialize method before PMLNativeregister with port = " +
                port);
        int pmlClient = this.PMLNativeRegister(port);
        System.out.println("-------> PMLNativeInterface: go out inside initialize method after PMLNativeregister");
        // The native int handle is boxed. The returned Integer is never null; the earlier null is
        // always overwritten.
        pmlClientHandle = new Integer(pmlClient);
        System.out.println("-------> PMLNativeInterface: go out inside initialize method");
        return pmlClientHandle;
    }
}
