package com.hp.webapp.tablerock.devkit.pml;

/**
 * An exception thrown by the PML native layer.
 */
public class PMLException extends PrinterObjectAttributeException {
    /**
     * Because this extends PrinterObjectAttributeException, a catch of the parent type also
     * catches it.
     */
    public PMLException(String msg) {
        super(msg);
    }
}
