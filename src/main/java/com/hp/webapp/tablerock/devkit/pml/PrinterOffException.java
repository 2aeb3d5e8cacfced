package com.hp.webapp.tablerock.devkit.pml;

/**
 * An exception indicating that the printer is off.
 */
public class PrinterOffException extends PrinterObjectAttributeException {
    /**
     * This is a PrinterObjectAttributeException but not a PMLException, so a catch of PMLException
     * alone misses it.
     */
    public PrinterOffException(String msg) {
        super(msg);
    }
}
