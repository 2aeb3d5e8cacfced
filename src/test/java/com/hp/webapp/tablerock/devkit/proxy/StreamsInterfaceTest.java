/*
 * Drives StreamsInterface against a ServerSocket on the loopback address that plays the printer's
 * end of the channel. The server takes port 0, so the system picks a free port, and it is closed
 * after each test. The tests cover writing, reading, available, read timeouts and close on one
 * connection. They also check that a second opener of the same object blocks on its monitor until
 * close hands the channel over, and that an interrupt ends the wait. Last, they check the
 * end-of-stream read after a hang-up and the failure when nothing listens.
 */
package com.hp.webapp.tablerock.devkit.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * StreamsInterface as a caller uses it, on the stand-in d4Channel library, with a
 * server socket on this machine standing in for the printer.
 */
class StreamsInterfaceTest {
    private static final String ADDRESS = "127.0.0.1";

    private final ServerSocket printer = new ServerSocket(0, 5, InetAddress.getByName(ADDRESS));
    private final StreamsInterface channel = new StreamsInterface();

    /**
     * The empty constructor exists only to declare the IOException the ServerSocket field
     * initializer can throw.
     */
    StreamsInterfaceTest() throws IOException {
    }

    @AfterEach
    void stopPrinter() throws IOException {
        printer.close();
    }

    @Test
    void writesReadsAndClosesAChannel() throws Exception {
        channel.openADot4ChannelNetName(ADDRESS, printer.getLocalPort(), "PRINT");
        try (Socket peer = printer.accept()) {
            peer.setSoTimeout(5000);
            assertTrue(channel.writeByteArray("PING".getBytes()));
            assertTrue(channel.writeOneByte('\n'));
            // The two writes arrive as one five-byte stream.
            assertArrayEquals("PING\n".getBytes(), peer.getInputStream().readNBytes(5));

            peer.getOutputStream().write("PONG".getBytes());
            channel.setTimeout(5000);
            byte[] buffer = new byte[2];
            assertEquals(2, channel.read(buffer));
            assertArrayEquals("PO".getBytes(), buffer);
            // After a two-byte read of "PONG", available reports the two bytes still pending.
            assertEquals(2, channel.available());
            assertEquals(2, channel.read(buffer));
            assertArrayEquals("NG".getBytes(), buffer);
            channel.setTimeout(50);
            // With a 50 ms timeout and no data, read returns 0 rather than throwing.
            assertEquals(0, channel.read(buffer));

            channel.close(ADDRESS);
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    void secondOpenerWaitsUntilCloseHandsTheChannelOver() throws Exception {
        channel.openADot4ChannelNetName(ADDRESS, printer.getLocalPort(), "PRINT");
        try (Socket peer = printer.accept()) {
            peer.setSoTimeout(5000);
            FutureTask<Boolean> second = new FutureTask<>(() -> {
                channel.openADot4ChannelNetName(ADDRESS, printer.getLocalPort(), "PRINT");
                return channel.writeOneByte('2');
            });
            Thread thread = new Thread(second);
            thread.start();
            // The second opener must block while the first holds the channel. After a notifyAll
            // and a pause it must be waiting again, so the wait depends on a condition, not on a
            // single wakeup.
            awaitWaiting(thread);
            synchronized (channel) {
                channel.notifyAll();
            }
            Thread.sleep(100);
            awaitWaiting(thread);

            FutureTask<Boolean> interrupted = new FutureTask<>(() -> {
                assertThrows(InterruptedIOException.class,
                        () -> channel.openADot4ChannelNetName(ADDRESS, printer.getLocalPort(), "PRINT"));
                // The interrupted opener must throw InterruptedIOException and keep the interrupt
                // flag set; Thread.interrupted reads it and clears it.
                return Thread.interrupted();
            });
            Thread third = new Thread(interrupted);
            third.start();
            awaitWaiting(third);
            third.interrupt();
            assertTrue(interrupted.get(5, TimeUnit.SECONDS));

            channel.close(ADDRESS);
            // The '2' arrives on the same accepted socket, so the handed-over channel uses the
            // existing connection. The next close then ends it.
            assertTrue(second.get(5, TimeUnit.SECONDS));
            InputStream fromChannel = peer.getInputStream();
            assertEquals('2', fromChannel.read());

            channel.close(ADDRESS);
            assertEquals(-1, fromChannel.read());
        }
    }

    private static void awaitWaiting(Thread thread) throws InterruptedException {
        while (thread.isAlive() && thread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Polls every 10 ms. A thread that finished instead of blocking fails the assertion.
        assertEquals(Thread.State.WAITING, thread.getState());
    }

    @Test
    void readsTheEndWhenThePrinterHangsUpAndFailsWhereNoneListens() throws Exception {
        int port = printer.getLocalPort();
        channel.openADot4ChannelNetName(ADDRESS, port, "PRINT");
        // Accepting and closing at once makes the printer hang up, so the read returns -1.
        printer.accept().close();
        channel.setTimeout(5000);
        assertEquals(-1, channel.read(new byte[4]));
        channel.close(ADDRESS);

        printer.close();
        IOException refused = assertThrows(IOException.class,
                () -> channel.openADot4ChannelNetName(ADDRESS, port, "PRINT"));
        assertEquals("res_err_no_connection", refused.getMessage());
    }
}
