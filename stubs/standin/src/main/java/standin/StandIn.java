package standin;

import com.dallerio.rollcall.jrcconcepts.JAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The gateway and unit stand-in: a stand-in that plays a RollCall gateway (the map server) and its
 * units on 127.0.0.1, for the program to run against where no gateway or hardware unit exists.
 * It is not part of the product.
 * <p>
 * It listens on 127.0.0.1 only (default port 2050), speaks the TCP framing of the project's own
 * jrollfluid classes, and answers every request from the state it holds: the devices, menus,
 * values and file stores loaded from its data folder (stubs/standin/data, see data/README.md),
 * and the sessions, listings and open files of its clients. Lines typed on its standard input
 * drop a unit, bring it back or restart it while it runs (type "help").
 * <pre>
 * java -jar stubs/standin/target/standin.jar [--port 2050] [--data DIR] [--verbose]
 * </pre>
 */
public final class StandIn {

    static final String HELP = String.join(System.lineSeparator(),
            "units                 list the devices and their sessions",
            "drop NNNN:UU:PP       the device leaves the network (map sessions are told)",
            "return NNNN:UU:PP     a dropped device comes back",
            "restart NNNN:UU:PP    the device ends all its sessions (bc TERM), as on a restart",
            "verbose on|off        print every packet received and sent",
            "quit                  stop the stand-in");

    private final Network network;
    private final ServerSocket server;

    private StandIn(Network network, ServerSocket server) {
        this.network = network;
        this.server = server;
    }

    /** Loads the data folder and listens on 127.0.0.1 at the port (0: any free port). */
    public static StandIn start(File dataDir, int port) throws IOException {
        Network network = new Network(DataLoader.load(dataDir));
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
        final StandIn standIn = new StandIn(network, server);
        Thread acceptor = new Thread("standin accept") {
            @Override
            public void run() {
                standIn.accept();
            }
        };
        acceptor.start();
        return standIn;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Connection connection = new Connection(socket, network);
                network.opened(connection);
                connection.start();
            } catch (IOException e) {
                // the server socket was closed by stop()
            }
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        network.stop();
    }

    /** Carries out one console line and returns what to print. */
    public String command(String line) {
        String[] words = line.trim().split("\\s+");
        String verb = words[0].toLowerCase();
        if (verb.isEmpty())
            return "";
        if (verb.equals("help"))
            return HELP;
        if (verb.equals("units"))
            return network.describe();
        if (verb.equals("verbose")) {
            Network.verbose = words.length < 2 || !words[1].equalsIgnoreCase("off");
            return "verbose " + (Network.verbose ? "on" : "off");
        }
        if (words.length != 2 || !(verb.equals("drop") || verb.equals("return") || verb.equals("restart")))
            return "unknown command; type help";
        Unit unit;
        try {
            JAddress address = DataLoader.parseAddress(words[1]);
            unit = network.find(address);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        if (unit == null)
            return "no device at " + words[1];
        List<Network.Out> outs = new ArrayList<Network.Out>();
        String result = network.command(verb, unit, outs);
        Network.send(outs);
        return result;
    }

    /** stubs/standin/data, found from where this class was loaded (the jar or target/classes). */
    static File defaultDataDir() {
        try {
            File dir = new File(StandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (int i = 0; i < 4 && dir != null; i++, dir = dir.getParentFile())
                if (new File(dir, "pom.xml").isFile() && new File(dir, "data").isDirectory())
                    return new File(dir, "data");
        } catch (URISyntaxException | SecurityException e) {
            // fall through to the working folder
        }
        File fromRoot = new File("stubs/standin/data");
        return fromRoot.isDirectory() ? fromRoot : new File("data");
    }

    public static void main(String[] args) throws IOException {
        int port = 2050;
        File data = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--data") && i + 1 < args.length) {
                data = new File(args[++i]);
            } else if (args[i].equals("--verbose")) {
                Network.verbose = true;
            } else {
                System.err.println("usage: java -jar standin.jar [--port 2050] [--data DIR] [--verbose]");
                System.exit(2);
            }
        }
        if (data == null)
            data = defaultDataDir();
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);

        StandIn standIn = start(data, port);
        System.out.println("standin: gateway and units from " + data.getAbsolutePath() + " on 127.0.0.1:"
                + standIn.getPort() + " (type help for commands)");
        System.out.println(standIn.network.describe());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            if (line.trim().equalsIgnoreCase("quit")) {
                standIn.stop();
                System.exit(0);
            }
            String result = standIn.command(line);
            if (!result.isEmpty())
                System.out.println(result);
        }
        // Standard input has ended (started in the background): keep serving until killed.
    }
}
