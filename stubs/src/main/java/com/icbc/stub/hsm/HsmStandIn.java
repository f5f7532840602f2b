/*
 * Stand-in for the hardware security module (HSM) that the com.icbc.hsm client library talks to.
 * It is not a device and does no real cryptography: it is a plain TCP server on 127.0.0.1 that
 * frames messages as the client does and answers every command with a reply of the shape the
 * client parses, its fields computed from the request (see HsmCommands).
 */
package com.icbc.stub.hsm;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each direction carries a 2-byte big-endian length and then the message. Every request gets one
 * reply: the request's 32-byte header, 16 bytes device name, 16 bytes time, the 4-character return
 * code and the body (HsmCommands.reply). Start it with {@link #start(int)} (port 0 picks a free
 * port, {@link #port()} tells it) and end it with {@link #close()}; {@link #main} runs it on the
 * port given as its argument (default 8889).
 */
public final class HsmStandIn implements Closeable {

    private static final Set<Socket> OPEN = ConcurrentHashMap.newKeySet();

    private final ServerSocket server;
    private final Thread acceptor;
    private final Set<Socket> mine = ConcurrentHashMap.newKeySet();

    private HsmStandIn(ServerSocket server) {
        this.server = server;
        this.acceptor = new Thread(this::accept, "hsm-stand-in " + server.getLocalPort());
        this.acceptor.setDaemon(true);
    }

    /** Listens on 127.0.0.1 at the given port (0 = any free port). */
    public static HsmStandIn start(int port) throws IOException {
        HsmStandIn standIn = new HsmStandIn(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        standIn.acceptor.start();
        return standIn;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Connections open at this stand-in now. */
    public int connections() {
        return mine.size();
    }

    /**
     * The ARQC that DES_AQC / SM4_AQC accept for these inputs: what a card holding the key of the
     * IMK blob would send (16 hex).
     */
    public static String arqc(String imk, String cardSn, String atc, byte[] data) {
        return HsmCommands.arqc(imk, cardSn, atc, data);
    }

    /** Connections open at all stand-ins of this JVM (the usage HSM_QCU reports). */
    static int openConnections() {
        return OPEN.size();
    }

    /** Stops listening and closes every connection this stand-in holds. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : mine) {
            socket.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                mine.add(socket);
                OPEN.add(socket);
                Thread worker = new Thread(() -> serve(socket), "hsm-stand-in connection " + socket.getPort());
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed: the loop ends
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                byte[] request = new byte[in.readUnsignedShort()];
                in.readFully(request);
                byte[] reply = HsmCommands.reply(request);
                out.writeShort(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection, or close() did
        } finally {
            mine.remove(socket);
            OPEN.remove(socket);
        }
    }

    public static void main(String[] args) throws Exception {
        HsmStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8889);
        System.out.println("HSM stand-in listening on 127.0.0.1:" + standIn.port());
        standIn.acceptor.join();
    }
}
