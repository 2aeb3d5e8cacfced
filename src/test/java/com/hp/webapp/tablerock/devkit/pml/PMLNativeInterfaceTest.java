/*
 * Tests PMLNativeInterface through handles that initialize returns for a named port: setting
 * objects of each value type, reading them back, walking OIDs in order, trap notification, and
 * failures. The first test expects values to belong to the port rather than the handle, because a
 * fresh handle on the same port sees them after the first handle is unregistered. Each test uses
 * its own port name, so its objects stay apart from the others. printedBy captures standard
 * output, so PMLCheckTraps and PMLNativeUnRegister can be checked by what they print.
 */
package com.hp.webapp.tablerock.devkit.pml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * PMLNativeInterface as a caller uses it, on the stand-in PMLJNI library.
 */
class PMLNativeInterfaceTest {
    private final PMLNativeInterface pml = new PMLNativeInterface();

    @Test
    void setsEachTypeAndAHandleOnTheSamePortReadsItBack() throws Exception {
        int handle = pml.initialize("setPort");
        assertEquals(0, pml.SetNativePMLByteArrayType(handle, "1.1.1", new byte[] {1, 2}, 0));
        // The integer set at 1.1.2 next must replace this string, since the read below expects
        // Integer 7.
        pml.SetNativePMLStringType(handle, "1.1.2", "replaced", 0);
        assertEquals(0, pml.SetNativePMLIntegerType(handle, "1.1.2", 7, 0));
        // 1L << 40 is 1099511627776, above the int range, so the read-back shows the value is kept
        // as a long.
        assertEquals(0, pml.SetNativePMLLongType(handle, "1.1.3", 1L << 40, 0));
        assertEquals(0, pml.SetNativePMLFloatType(handle, "1.1.4", 2.5f, 0));
        assertEquals(0, pml.SetNativePMLStringType(handle, "1.1.5", "ready", 0));
        pml.PMLNativeUnRegister(handle);

        // Uses the static initialize form with the same port, after the first handle is gone.
        int later = PMLNativeInterface.initialize(pml, "setPort");
        assertArrayEquals(new byte[] {1, 2}, (byte[]) pml.PMLGetObjectValue(later, "1.1.1", 0));
        assertEquals(Integer.valueOf(7), pml.PMLGetObjectValue(later, "1.1.2", 0));
        assertEquals(Long.valueOf(1L << 40), pml.PMLGetObjectValue(later, "1.1.3", 0));
        assertEquals(Float.valueOf(2.5f), pml.PMLGetObjectValue(later, "1.1.4", 0));
        assertEquals("ready", pml.PMLGetObjectValue(later, "1.1.5", 0));
        pml.PMLNativeUnRegister(later);
    }

    @Test
    void walksObjectsInNumericOidOrderToTheEnd() throws Exception {
        int handle = pml.initialize("walkPort");
        // The OIDs are set out of order. 1.1 lies before the walk's start, and 1.2 itself is never
        // set.
        for (String oid : new String[] {"1.3", "1.2.10", "1.2.9.1", "1.2.9", "1.1"}) {
            pml.SetNativePMLStringType(handle, oid, "value of " + oid, 0);
        }
        List<String> walked = new ArrayList<>();
        // walked.add(oid) is the update clause, so it runs after each body and records the OID
        // that body found. The loop stops after four.
        for (String oid = "1.2"; walked.size() < 4; walked.add(oid)) {
            Object[] next = pml.PMLGetNextObjectValue(handle, oid);
            oid = (String) next[0];
            assertEquals("value of " + oid, next[1]);
        }
        // The order is numeric per component: 9 comes before 10, though as text "1.2.10" would
        // sort first. A parent such as 1.2.9 comes before its child 1.2.9.1.
        assertEquals(List.of("1.2.9", "1.2.9.1", "1.2.10", "1.3"), walked);
        // Past the last object the walk ends with a PMLException, not a null.
        assertThrows(PMLException.class, () -> pml.PMLGetNextObjectValue(handle, "1.3"));
        pml.PMLNativeUnRegister(handle);
    }

    @Test
    void checkTrapsReportsEachNotifiedObjectSetOnce() throws Throwable {
        int handle = pml.initialize("trapPort");
        pml.SetNativePMLIntegerType(handle, "1.4.1", 1, 0);
        assertTrue(pml.PMLEnableNotification(handle, "1.4.1"));
        // Enabling notification on an OID that was never set returns false.
        assertFalse(pml.PMLEnableNotification(handle, "1.4.9"));

        pml.SetNativePMLIntegerType(handle, "1.4.1", 2, 0);
        pml.SetNativePMLIntegerType(handle, "1.4.2", 2, 0);
        // 1.4.2 changed too but was not enabled, so exactly one line, for 1.4.1, is expected. The
        // second check prints nothing, so a trap is reported once.
        String traps = printedBy(() -> pml.PMLCheckTraps(handle));
        assertEquals(1, traps.lines().count(), traps);
        assertTrue(traps.contains("object 1.4.1 "), traps);
        assertEquals("", printedBy(() -> pml.PMLCheckTraps(handle)));

        pml.PMLDisableNotification(handle, "1.4.1");
        pml.SetNativePMLIntegerType(handle, "1.4.1", 3, 0);
        assertEquals("", printedBy(() -> pml.PMLCheckTraps(handle)));
        pml.PMLNativeUnRegister(handle);
    }

    @Test
    void failsOnObjectsAndHandlesThePrinterDoesNotHold() throws Throwable {
        int handle = pml.initialize("errorPort");
        pml.SetNativePMLIntegerType(handle, "1.5.1", 1, 0);
        PrinterObjectAttributeException missing = assertThrows(PrinterObjectAttributeException.class,
                () -> pml.PMLGetObjectValue(handle, "1.5.2", 0));
        assertTrue(missing.getMessage().contains("1.5.2"), missing.getMessage());

        pml.PMLNativeUnRegister(handle);
        // Once unregistered, the handle fails with PMLException. A second unregister prints that
        // same message instead of throwing.
        PMLException ended = assertThrows(PMLException.class, () -> pml.PMLGetObjectValue(handle, "1.5.1", 0));
        assertTrue(printedBy(() -> pml.PMLNativeUnRegister(handle)).contains(ended.getMessage()));
    }

    /**
     * Swaps System.out for an auto-flushing buffer and restores it in finally, so a throwing call
     * cannot leave later output captured.
     */
    private static String printedBy(Executable call) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            call.execute();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
