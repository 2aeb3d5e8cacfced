package com.hp.webapp.tablerock.devkit.pml;

/**
 * An exception raised when a printer object attribute cannot be accessed.
 */
public class PrinterObjectAttributeException extends Exception {
    /**
     * A checked exception whose message is the only detail it carries.
     */
    public PrinterObjectAttributeException(String msg) {
        super(msg);
    }
}
