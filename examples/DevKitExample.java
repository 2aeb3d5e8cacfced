import com.hp.webapp.tablerock.devkit.pml.PMLException;
import com.hp.webapp.tablerock.devkit.pml.PMLNativeInterface;
import com.hp.webapp.tablerock.devkit.proxy.StreamsInterface;

/**
 * The library's example: sets, reads and walks printer objects over PML, then sends a
 * line on a DOT4 channel to the printer and prints its reply.
 * Arguments: the printer's address, its port, a PML port name.
 */
public class DevKitExample {
    public static void main(String[] args) throws Exception {
        PMLNativeInterface pml = new PMLNativeInterface();
        int handle = pml.initialize(args[2]);
        pml.SetNativePMLStringType(handle, "1.1.3.2", "DevKit printer", 0);
        pml.SetNativePMLIntegerType(handle, "1.1.3.10", 42, 0);
        pml.SetNativePMLFloatType(handle, "1.1.3.9", 0.75f, 0);
        System.out.println("read 1.1.3.2 = " + pml.PMLGetObjectValue(handle, "1.1.3.2", 0));
        try {
            // The loop has no exit test: the walk ends only when PMLGetNextObjectValue throws
            // PMLException past the last object, and that message is printed.
            for (Object[] next = pml.PMLGetNextObjectValue(handle, "1.1.3"); ;
                 next = pml.PMLGetNextObjectValue(handle, (String) next[0])) {
                System.out.println("walk " + next[0] + " = " + next[1]);
            }
        } catch (PMLException end) {
            System.out.println(end.getMessage());
        }
        pml.PMLNativeUnRegister(handle);

        StreamsInterface channel = new StreamsInterface();
        channel.openADot4ChannelNetName(args[0], Integer.parseInt(args[1]), "PRINT");
        channel.writeByteArray("hello printer\n".getBytes());
        // Without a timeout, read could wait for a reply indefinitely.
        channel.setTimeout(5000);
        byte[] reply = new byte[256];
        int count = channel.read(reply);
        channel.close(args[0]);
        // count is 0 when the timeout passes with no data and -1 when the printer hangs up; both
        // print "nothing".
        System.out.println("printer answered: " + (count > 0 ? new String(reply, 0, count) : "nothing"));
    }
}
