package stec.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.Socket;

// A small SMTP client. The constructor opens the session, send() delivers one message,
// close() ends the session. A wrong reply code raises an IOException with the server's reply.

public class Mailer {

    private static final String COPYRIGHT =
    "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    Socket socket;
    BufferedReader in;
    Writer out;

    // server is "host" (port 25) or "host:port"

    public Mailer(String server) throws IOException {
        int port = 25;
        // "host:587" uses port 587. A port that is not a number throws NumberFormatException.
        int n = server.indexOf(':');

        if (n != -1) {
            port = Integer.parseInt(server.substring(n + 1));
            server = server.substring(0, n);
        }

        socket = new Socket(server, port);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new OutputStreamWriter(socket.getOutputStream());

        // The server's greeting must be 2xx before HELO is sent.
        reply('2');
        command("HELO " + socket.getLocalAddress().getHostName(), '2');
    }

    public void send(Message message) throws IOException {
        command("MAIL FROM:<" + message.from + ">", '2');
        command("RCPT TO:<" + message.to + ">", '2');
        // DATA expects a 3xx reply (354) before the message is sent.
        command("DATA", '3');

        out.write("From: " + message.from + "\r\n");
        out.write("To: " + message.to + "\r\n");
        // The blank line ends the header and starts the body.
        out.write("Subject: " + message.subject + "\r\n\r\n");

        // readLine splits on \n, \r or \r\n, so every body line is sent ending with CRLF.
        BufferedReader body = new BufferedReader(new StringReader(message.body));
        String line;

        while ((line = body.readLine()) != null) {
            // a line starting with '.' gets one more, so it can't end the data
            if (line.startsWith("."))
                out.write(".");
            out.write(line + "\r\n");
        }
        // A lone "." after the last CRLF ends the data. The flush inside command sends the
        // buffered message.
        command(".", '2');
    }

    public void close() throws IOException {
        try {
            // The socket is closed even when QUIT fails or its reply is wrong.
            command("QUIT", '2');
        }
        finally {
            socket.close();
        }
    }

    // Sends one command line and checks the first digit of the reply code.

    void command(String command, char code) throws IOException {
        out.write(command + "\r\n");
        // The writer buffers, so each command is flushed before its reply is awaited.
        out.flush();
        reply(code);
    }

    // Reads a reply, skipping the "nnn-" lines of a multi-line reply.

    void reply(char code) throws IOException {
        String line;

        do {
            line = in.readLine();
            if (line == null)
                throw new IOException("The mail server closed the connection.");
        } while (line.length() > 3 && line.charAt(3) == '-');

        // Only the first digit of the reply code is checked.
        if (line.charAt(0) != code)
            throw new IOException(line);
    }
}
