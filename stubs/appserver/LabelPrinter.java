// Stand-in for a network label printer, as ActionPrint.ipPrintTask reaches it: a TCP listener on 127.0.0.1 that
// takes each connection's bytes (US-ASCII, up to the client closing it) as one label. It keeps the labels in order,
// in memory and as files data/printed/<n>.prn in its data folder.
package appserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LabelPrinter {
    private final File dataFolder;
    private final int port;
    private ServerSocket serverSocket;
    private Thread thread;
    private final List<String> labels = new ArrayList<>();

    /** port 0 takes any free port. */
    public LabelPrinter(File dataFolder, int port) {
        this.dataFolder = dataFolder;
        this.port = port;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::receive, "label printer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The labels received so far, oldest first. */
    public synchronized List<String> getLabels() {
        return new ArrayList<>(labels);
    }

    private void receive() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                String label = new String(client.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
                synchronized (this) {
                    File folder = new File(dataFolder, "data/printed");
                    folder.mkdirs();
                    Files.write(new File(folder, (labels.size() + 1) + ".prn").toPath(), label.getBytes(StandardCharsets.US_ASCII));
                    labels.add(label);
                }
            } catch (IOException e) {
                // closed by stop(), or a connection that broke off
            }
        }
    }

    /** args: port, data folder. */
    public static void main(String[] args) throws Exception {
        LabelPrinter printer = new LabelPrinter(new File(args[1]), Integer.parseInt(args[0]));
        printer.start();
        System.out.println("Label printer stand-in on 127.0.0.1:" + printer.getPort());
        printer.thread.join();
    }
}
